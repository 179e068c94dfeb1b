package com.syvoto.app.data

import androidx.room.Entity

/** A flag set on a category of a playlist. */
@Entity(tableName = "category_flags", primaryKeys = ["playlistId", "kind", "name", "flag"])
data class CategoryFlag(
    val playlistId: Long,
    val kind: String,
    val name: String,
    val flag: String
)
