/*
 * Builds the paged channel list for the guide, only for "live" filters with ids; any other filter
 * gets one empty PagingData.
 */
package com.syvoto.app.ui

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.syvoto.app.data.ChannelItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<PagingData<ChannelItem>>.guideChannelsFlatMap(
    model: MainViewModel,
    f: MainViewModel.Filter,
) {
    emitAll(
        if (f.ids.isEmpty() || f.kind != "live") flowOf(PagingData.empty())
        else {
            // The time is read once per filter, so every PagingSource this Pager creates calls
            // guideChannels with the same now.
            val now = System.currentTimeMillis()
            Pager(
                PagingConfig(pageSize = 40, enablePlaceholders = true, initialLoadSize = 80, maxSize = 400),
            ) { model.guideChannels(f, now) }.flow
        },
    )
}
