/*
 * Forwards rows from the DAO continueWatching query, called with the ids and false, into the
 * calling collector.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.WatchProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<WatchProgress>>.continueWatchingOf(model: MainViewModel,
    ids: List<Long>) {
  val src: Flow<List<WatchProgress>> = when {
      // With no ids, one empty list is emitted and the query is skipped.
      ids.isEmpty() -> flowOf(emptyList())
      else -> model.repo.dao.continueWatching(ids, false)
    }
  emitAll(src)
}
