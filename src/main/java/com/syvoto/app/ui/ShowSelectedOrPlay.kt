package com.syvoto.app.ui

import androidx.compose.runtime.MutableState

import com.syvoto.app.data.ChannelItem

/**
 * A list row's click handler: a tap on the selected channel just brings the player fullscreen
 * (`fullscreen = true`); anything else plays the channel.
 */
internal class ShowSelectedOrPlay(
    private val selected: Boolean,
    private val vm: MainViewModel,
    private val item: ChannelItem,
    private val fullscreen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Tapping the channel already selected never restarts playback; it only sets fullscreen.
        if (selected) fullscreen.value = true else vm.play(item)
    }
}
