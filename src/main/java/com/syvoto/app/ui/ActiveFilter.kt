package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity

/** Playlists in [chosen], or with no selection the one with [id]; when that
 *  leaves nothing, the one with [id] or else the first playlist. */
internal suspend fun activeFilter(list: List<PlaylistEntity>, chosen: Set<Long>?, id: Long): List<PlaylistEntity> {
    val on = if (chosen != null) list.filter { it.id in chosen }
    else list.filter { it.id == id }
    // Never empty unless list is empty: a stale selection or id falls back to id's playlist, else
    // the first.
    return on.ifEmpty { listOfNotNull(list.firstOrNull { it.id == id } ?: list.firstOrNull()) }
}
