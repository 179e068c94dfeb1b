/*
 * Builds the live player's action buttons from view-model state: each one is a LiveAction whose
 * click calls MainViewModel, and which buttons appear is decided again on every recomposition.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.syvoto.app.R
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.stringResource

/** The live action row: previous (when there's history), catch-up (when the source has
 *  archive), and the favorite toggle. */
internal class ChannelActionsRow(
    private val vm: MainViewModel,
    private val item: ChannelItem,
    private val hasPrevious: State<Boolean>,
) {
    @Composable
    fun invoke(scope: FlowRowScope) {
        if (hasPrevious.value) {
            LiveAction(stringResource(R.string.last_channel)) { vm.playPrevious() }
        }
        // Catch-up appears only when archiveDays is positive; zero or a negative value hides it.
        if (item.channel.archiveDays > 0) {
            LiveAction(stringResource(R.string.nav_replay)) {
                // Live playback stops before the replay view opens for this item.
                vm.stop()
                vm.openReplay(item)
            }
        }
        LiveAction(
            stringResource(if (item.favorite) R.string.fav_remove else R.string.fav_add),
        ) { vm.toggleFavorite(item) }
    }
}
