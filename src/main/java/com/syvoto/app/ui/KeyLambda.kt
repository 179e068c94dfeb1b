package com.syvoto.app.ui

/** Maps an index in items to the key of the item at that index. */
private class KeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    /**
     * Throws if index is outside items, so items must match the count the grid was given.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
