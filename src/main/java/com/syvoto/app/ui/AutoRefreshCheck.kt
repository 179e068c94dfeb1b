package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity

/** True when there is at least one playlist. */
internal suspend fun autoRefreshCheck(playlists: List<PlaylistEntity>): Boolean = playlists.isNotEmpty()
