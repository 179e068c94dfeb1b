/*
 * Pages channels for filters whose kind is not "live"; live filters and filters with no ids get
 * one empty PagingData.
 */
package com.syvoto.app.ui

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import com.syvoto.app.data.ChannelItem
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<PagingData<ChannelItem>>.pagedChannelsFlatMap(
    model: MainViewModel,
    f: MainViewModel.Filter,
) {
    // Each new PagingSource calls model.pagedChannels(f) with this filter.
    emitAll(
        if (f.ids.isEmpty() || f.kind == "live") flowOf(PagingData.empty())
        else Pager(
            PagingConfig(pageSize = 60, enablePlaceholders = true, initialLoadSize = 120, maxSize = 600),
        ) { model.pagedChannels(f) }.flow,
    )
}
