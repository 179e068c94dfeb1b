package com.syvoto.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// a programme listing in the staging table
@Entity(tableName = "epg_staging")
data class EpgStaged(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val channelKey: String,
    val start: Long,
    val stop: Long,
    val title: String,
    val description: String?,
)
