package com.syvoto.app.ui

/**
 * `{ contentType(items[it]) }` as an explicit class: the content type of the item at an index.
 */
class ItemContentTypeLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    /**
     * Throws if the index is outside items; a null content type is passed through unchanged.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
