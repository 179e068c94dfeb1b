package com.syvoto.app.ui

/**
 * `vm::sortLive` as an explicit class.
 */
internal class SortLiveReference(private val receiver: MainViewModel) : (String) -> Unit {
    /**
     * Forwards the text unchanged to sortLive on the captured view model.
     */
    override fun invoke(p1: String) = receiver.sortLive(p1)
}
