package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/** Emits the categories of [kind] flagged with [flag] in playlist [p], or an empty list when there is no playlist. */
suspend fun FlowCollector<List<String>>.flaggedCategories(
    model: MainViewModel,
    p: PlaylistEntity?,
    kind: String,
    flag: String
) = emitAll(p?.let { model.repo.dao.flaggedCategories(it.id, kind, flag) } ?: flowOf(emptyList()))
