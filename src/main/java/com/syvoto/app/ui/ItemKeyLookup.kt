package com.syvoto.app.ui

/**
 * `{ key(items[it]) }` as an explicit class: the key of the item at an index.
 */
class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Throws if the index is outside items; the key comes from the element at that index.
     */
    override fun invoke(index: Int) = key(items[index])
}
