/*
 * Key function that returns null for every item, whatever it is.
 */
package com.syvoto.app.ui

internal object ItemsDefaultKeyNull : (Any?) -> Nothing? { override fun invoke(it: Any?): Nothing? = null }
