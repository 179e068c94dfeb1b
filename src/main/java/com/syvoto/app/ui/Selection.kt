/*
 * Pairs a ChannelItem with an EpgEntity as one immutable value.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.EpgEntity

/**
 * Equality and hashing compare both channel and program.
 */
internal data class Selection(val channel: ChannelItem, val program: EpgEntity)
