package com.syvoto.app.data

import androidx.room.Embedded

/** A channel row with the active profile's favourite flag. */
data class ChannelItem(@Embedded val channel: ChannelEntity, val favorite: Boolean)
