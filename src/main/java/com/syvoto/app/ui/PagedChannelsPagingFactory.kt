/*
 * Supplies a new channel PagingSource from the DAO on each invoke, built from the filter's ids,
 * kind, view flags, group, query and sort.
 */
package com.syvoto.app.ui

import androidx.paging.PagingSource
import com.syvoto.app.data.ChannelItem

/** Постраничный источник каналов — запросы/фильтры из [filter]. */
class PagedChannelsPagingFactory(
    private val viewModel: MainViewModel,
    private val filter: MainViewModel.Filter
) : () -> PagingSource<Int, ChannelItem> {
    /**
     * Without a group, the name passes as null and the playlist id as 0L.
     */
    override fun invoke(): PagingSource<Int, ChannelItem> =
        viewModel.repo.dao.channelsPaged(
            filter.ids,
            filter.kind,
            filter.view.unlocked,
            filter.group?.name,
            filter.group?.playlistId ?: 0L,
            filter.query,
            filter.view.fav,
            filter.view.recent,
            filter.view.sort
        )
}
