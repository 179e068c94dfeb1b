/*
 * Emits channel items from the DAO replayChannels query, called with the ids and false, into the
 * calling collector.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.ChannelItem
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<ChannelItem>>.replayChannelsOf(model: MainViewModel,
    ids: List<Long>) {
  val src: Flow<List<ChannelItem>> = when {
      // Empty ids give one empty list without touching the DAO.
      ids.isEmpty() -> flowOf(emptyList())
      else -> model.repo.dao.replayChannels(ids, false)
    }
  emitAll(src)
}
