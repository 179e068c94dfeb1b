package com.syvoto.app.data

import androidx.room.Entity

/** A channel a profile viewed, by url. */
@Entity(tableName = "recents", primaryKeys = ["profileId", "url"])
data class RecentEntity(
    val profileId: Long,
    val url: String,
    val viewedAt: Long,
)
