/*
 * Maps a grid index to its item's content type; out-of-range indices throw.
 */
package com.syvoto.app.ui

internal class ItemsContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
