package com.syvoto.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// a channel row in the staging table
@Entity(tableName = "channels_staging")
data class ChannelStaged(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val name: String,
    val url: String,
    val logo: String?,
    val groupTitle: String?,
    val tvgId: String?,
    val kind: String,
    val archiveDays: Int,
    val rating: Double?,
)
