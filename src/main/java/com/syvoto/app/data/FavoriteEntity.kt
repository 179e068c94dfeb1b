package com.syvoto.app.data

import androidx.room.Entity

/**
 * A favorite belongs to a profile and lives inside a single playlist. Stored per-profile so
 * each profile keeps its own favorites; the `playlistId` scopes a favorite to its own playlist.
 */
@Entity(
    tableName = "favorites",
    primaryKeys = ["profileId", "playlistId", "url"],
)
/**
 * The composite key allows the same url once per profile and playlist.
 */
data class FavoriteEntity(
    val profileId: Long,
    val playlistId: Long,
    val url: String,
)
