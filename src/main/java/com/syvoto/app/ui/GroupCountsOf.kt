/*
 * Emits group counts for a section into the calling collector, passing all three section
 * components to the DAO groupCounts query in order.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.GroupCount
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<GroupCount>>.groupCountsOf(model: MainViewModel,
    it: MainViewModel.Section) {
  val (ids, k, u) = it
  val src: Flow<List<GroupCount>> = when {
      // No ids give one empty list and no query.
      ids.isEmpty() -> flowOf(emptyList())
      else -> model.repo.dao.groupCounts(ids, k, u)
    }
  emitAll(src)
}
