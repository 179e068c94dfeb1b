/*
 * Returns null for any item, ignoring the item it is given.
 */
package com.syvoto.app.ui

private object NoKeyLambda : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
