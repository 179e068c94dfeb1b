package com.syvoto.app.ui

/**
 * `vm::sortLive` as an explicit class.
 */
internal class SortLiveReference(private val receiver: MainViewModel) : (String) -> Unit {
    /**
     * Forwards the text unchanged to sortLive on the captured view model.
     */
    override fun invoke(order: String) = receiver.sortLive(order)
}
