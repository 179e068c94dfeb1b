/*
 * Renders the playlist at a grid index as a card, sending clicks to toggle it active in the view
 * model and storing edit or delete requests in state.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvoto.app.data.PlaylistEntity

/** Grid cell for one playlist; it is active when a playlist with the same id is in active. */
internal class PlaylistItemContent(
    private val items: List<PlaylistEntity>,
    private val vm: MainViewModel,
    private val active: State<Iterable<PlaylistEntity>>,
    private val editing: MutableState<PlaylistEntity?>,
    private val deleting: MutableState<PlaylistEntity?>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        // Index must lie within items or the lookup throws.
        val p = items[index]
        // Matches by id, so a copy with other fields still counts.
        val isActive = active.value.any { it.id == p.id }
        val cloud = vm.isFromCloud(p.id)
        PlaylistCard(p, isActive, cloud, onClick = { vm.toggleActive(p.id) },
            onEdit = { editing.value = p },
            onDelete = { deleting.value = p })
    }
}
