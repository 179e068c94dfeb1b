/*
 * Emits watch progress for the selected series, keyed by its channel's playlist id and url, or one
 * empty list when nothing is selected.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.WatchProgress
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<WatchProgress>>.seriesProgressFlatMap(
    model: MainViewModel,
    s: ChannelItem?,
) {
    emitAll(
        if (s == null) {
            flowOf(emptyList())
        } else {
            model.repo.dao.seriesProgress(s.channel.playlistId, s.channel.url)
        },
    )
}
