/*
 * Maps an index to the key of the item there; out-of-range indices throw.
 */
package com.syvoto.app.ui

internal class ItemsKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
