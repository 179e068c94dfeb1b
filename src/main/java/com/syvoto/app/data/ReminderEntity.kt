package com.syvoto.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A reminder for a programme starting at [start] on the channel with [url]. */
@Entity(tableName = "reminders", indices = [Index("url", "start", unique = true)])
data class ReminderEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val playlistId: Long,
    val url: String,
    val channelName: String,
    val title: String,
    val start: Long,
)
