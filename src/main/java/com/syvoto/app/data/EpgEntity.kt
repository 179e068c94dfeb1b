package com.syvoto.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

// a programme listing in the guide
@Entity(tableName = "epg", indices = [Index("playlistId", "channelKey", "stop")])
data class EpgEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val channelKey: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val description: String?,
)
