package com.syvoto.app.ui

/**
 * `{ null }` as an explicit class.
 */
object NullItemKey : (Any) -> Nothing? {
    /**
     * Returns null for any item, so no key or content type is given.
     */
    override fun invoke(item: Any): Nothing? = null
}
