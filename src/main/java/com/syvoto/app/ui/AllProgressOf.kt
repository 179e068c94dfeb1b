/*
 * Forwards watch progress rows from the DAO allProgress query for the given ids into the calling
 * collector.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.WatchProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<WatchProgress>>.allProgressOf(model: MainViewModel,
    ids: List<Long>) {
  val src: Flow<List<WatchProgress>> = when {
      // With no ids, one empty list is emitted and no query is made.
      ids.isEmpty() -> flowOf(emptyList())
      else -> model.repo.dao.allProgress(ids)
    }
  emitAll(src)
}
