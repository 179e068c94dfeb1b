/*
 * Emits the watch progress of one channel item into the calling collector, looked up by the item's
 * channel url.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.WatchProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<WatchProgress?>.progressOf(model: MainViewModel,
    item: ChannelItem?) {
  val src: Flow<WatchProgress?> = when (item) {
    // With no item, a single null is emitted and no lookup is made.
    null -> flowOf(null)
    else -> model.repo.dao.progressFlow(item.channel.url)
  }
  emitAll(src)
}
