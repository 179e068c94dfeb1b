package com.syvoto.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A playlist: an M3U URL or a Xtream login ([type] "m3u" or "xtream"). Secrets are stored sealed. */
@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val type: String,
    val url: String,
    val username: String? = null,
    val password: String? = null,
    val epgUrl: String? = null,
    val expiresAt: Long? = null,
)
