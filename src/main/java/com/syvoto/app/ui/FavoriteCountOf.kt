/*
 * Emits a count for a section into the calling collector, taken from the DAO favoriteCount query.
 */
package com.syvoto.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Int>.favoriteCountOf(model: MainViewModel,
    it: MainViewModel.Section) {
  val (ids, k, u) = it
  val src: Flow<Int> = when {
      // With no ids, the count is 0, emitted once without a query.
      ids.isEmpty() -> flowOf(0)
      else -> model.repo.dao.favoriteCount(ids, k, u)
    }
  emitAll(src)
}
