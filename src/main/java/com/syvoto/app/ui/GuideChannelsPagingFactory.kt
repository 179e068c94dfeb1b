/*
 * Builds a fresh guide-channel paging source from a fixed filter and timestamp on each call.
 */
package com.syvoto.app.ui

import androidx.paging.PagingSource
import com.syvoto.app.data.ChannelItem

internal class GuideChannelsPagingFactory(
    private val model: MainViewModel,
    private val filter: MainViewModel.Filter,
    private val now: Long
) : Function0<PagingSource<Int, ChannelItem>> {
    /**
     * A null group sends a null name and playlist id 0L, so the query gets no group to match.
     */
    override operator fun invoke(): PagingSource<Int, ChannelItem> = model.repo.dao.guideChannels(filter.ids, filter.view.unlocked, filter.group?.name, filter.group?.playlistId ?: 0L, filter.query, filter.view.fav, now)
}
