package com.syvoto.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A viewer profile; a kids profile never sees locked categories. */
@Entity(tableName = "profiles")
data class ProfileEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val kids: Boolean,
)
