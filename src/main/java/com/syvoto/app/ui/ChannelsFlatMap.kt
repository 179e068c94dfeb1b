/*
 * Forwards the DAO's live channel list for a filter, or emits one empty list when ids are empty or
 * kind isn't "live".
 */
package com.syvoto.app.ui

import com.syvoto.app.data.ChannelItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<ChannelItem>>.channelsFlatMap(
    model: MainViewModel,
    f: MainViewModel.Filter,
) {
    // A null group passes a null name and playlist id 0L.
    emitAll(
        if (f.ids.isEmpty() || f.kind != "live") flowOf(emptyList())
        else model.repo.dao.channels(
            f.ids,
            f.kind,
            f.view.unlocked,
            f.group?.name,
            f.group?.playlistId ?: 0L,
            f.query,
            f.view.fav,
            f.view.recent,
            f.view.sort,
        ),
    )
}
