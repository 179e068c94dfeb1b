package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** The category headers for [p] (per playlist, per kind) when one is open, else
 *  an empty list. */
internal suspend fun categoriesFlow(
    model: MainViewModel,
    kind: String,
    collector: FlowCollector<List<String>>,
    p: PlaylistEntity?
) {
    // With no playlist open, a single empty list is emitted, so collectors see no headers instead
    // of waiting.
    val flow = if (p != null) model.repo.dao.groups(p.id, kind) else flowOf(emptyList())
    collector.emitAll(flow)
}
