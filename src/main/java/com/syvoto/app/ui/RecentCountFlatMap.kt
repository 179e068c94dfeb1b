/*
 * Emits the recent count for a section of any kind from the DAO, or 0 when it has no ids.
 */
package com.syvoto.app.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<Int>.recentCountFlatMap(
    model: MainViewModel,
    section: MainViewModel.Section,
) {
    // Components are taken by position.
    val (ids, kind, unlocked) = section
    emitAll(
        if (ids.isEmpty()) flowOf(0)
        else model.repo.dao.recentCount(ids, kind, unlocked),
    )
}
