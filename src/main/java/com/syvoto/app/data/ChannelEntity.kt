/*
 * Room table of a playlist's entries. Its indices serve lookups by playlist, by url, and by
 * playlist and kind together.
 */
package com.syvoto.app.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A live channel, movie or series ([kind]) of a playlist. */
@Entity(
    tableName = "channels",
    indices = [Index("playlistId"), Index("url"), Index("playlistId", "kind")],
)
/**
 * The SQL defaults on kind and archiveDays fill rows written without those columns with "live" and
 * 0. An id of 0 lets Room generate the key.
 */
data class ChannelEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val name: String,
    val url: String,
    val logo: String? = null,
    val groupTitle: String? = null,
    val tvgId: String? = null,
    @ColumnInfo(defaultValue = "live") val kind: String = "live",
    @ColumnInfo(defaultValue = "0") val archiveDays: Int = 0,
    val rating: Double? = null,
)
