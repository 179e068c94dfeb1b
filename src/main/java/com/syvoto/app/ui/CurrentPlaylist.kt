package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity

/** The playlist with [id], else the first one; null when [on] is empty. */
suspend fun currentPlaylist(on: List<PlaylistEntity>, id: Long): PlaylistEntity? =
    on.firstOrNull { it.id == id } ?: on.firstOrNull()
