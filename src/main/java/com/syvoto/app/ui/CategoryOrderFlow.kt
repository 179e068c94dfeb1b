package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Saved category display order for [p] (per playlist, per kind) when one is
 *  open, else an empty list. */
internal suspend fun categoryOrderFlow(
    model: MainViewModel,
    kind: String,
    collector: FlowCollector<List<String>>,
    p: PlaylistEntity?
) {
    // Without a playlist, one empty order is emitted and that flow completes; emitAll suspends
    // until its source flow finishes.
    val flow = if (p != null) model.repo.dao.categoryOrder(p.id, kind)
    else flowOf(emptyList<String>())
    collector.emitAll(flow)
}
