package com.syvoto.app.data

import androidx.room.Entity

/** A stored position of a category of a playlist. */
@Entity(tableName = "category_order", primaryKeys = ["playlistId", "kind", "name"])
data class CategoryPosition(
    val playlistId: Long,
    val kind: String,
    val name: String,
    val position: Int
)
