/*
 * Room table row that stores a profile id under an integer slot key.
 */
package com.syvoto.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows built without a slot all get key 1.
 */
@Entity(tableName = "session")
data class SessionEntity(
    @PrimaryKey val slot: Int = 1,
    val profileId: Long
)
