/*
 * Emits guide group counts from the DAO for a live section with ids, else one empty list.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.GroupCount
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<GroupCount>>.guideGroupsFlatMap(
    model: MainViewModel,
    section: MainViewModel.Section,
) {
    // Destructuring takes the section's first three components by position.
    val (ids, kind, unlocked) = section
    emitAll(
        if (ids.isEmpty() || kind != "live") flowOf(emptyList())
        else model.repo.dao.guideGroups(ids, unlocked, System.currentTimeMillis()),
    )
}
