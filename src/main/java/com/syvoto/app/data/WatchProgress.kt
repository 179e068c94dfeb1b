package com.syvoto.app.data

import androidx.room.Entity
import androidx.room.Index

/** How far a profile got in a movie or an episode ([seriesUrl] names the series). */
@Entity(tableName = "progress", primaryKeys = ["profileId", "url"], indices = [Index("playlistId")])
data class WatchProgress(
    val url: String,
    val playlistId: Long,
    val kind: String,
    val title: String,
    val image: String?,
    val seriesUrl: String?,
    val position: Long,
    val duration: Long,
    val finished: Boolean,
    val updatedAt: Long,
    val profileId: Long = 0,
) {
    /**
     * For example, position 30 of duration 120 gives 0.25. A position past the end gives 1, and a
     * zero or negative duration gives 0 instead of dividing by it.
     */
    val fraction: Float get() = if (duration > 0) (position.toFloat() / duration).coerceIn(0f, 1f) else 0f
}
