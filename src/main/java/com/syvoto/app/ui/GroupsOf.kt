/*
 * Emits the string list from the DAO groups query, called with the playlist's id and the paired
 * string, into the calling collector.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<String>>.groupsOf(model: MainViewModel,
    it: Pair<PlaylistEntity?, String>) {
  val (p, k) = it
  // A null playlist yields one empty list, since there is no id to query.
  val src: Flow<List<String>> = when (p) { null -> flowOf(emptyList()) else -> model.repo.dao.groups(p.id, k) }
  emitAll(src)
}
