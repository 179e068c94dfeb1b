/*
 * Maps a grid index to the content type of the item there.
 */
package com.syvoto.app.ui

private class ContentTypeLambda<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
