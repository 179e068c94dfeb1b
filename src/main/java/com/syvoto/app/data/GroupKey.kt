package com.syvoto.app.data

/**
 * Identifies a group within a single playlist: groups with the same name in different
 * playlists are not equal.
 */
data class GroupKey(val playlistId: Long, val name: String)
