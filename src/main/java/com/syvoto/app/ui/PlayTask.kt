package com.syvoto.app.ui

import com.syvoto.app.data.ChannelItem

/**
 * Фильм отмечается просмотренным, затем подгружается программа передач
 * (сейчас/далее) для канала.
 */
class PlayTask(
    private val viewModel: MainViewModel,
    private val item: ChannelItem
) {
    suspend fun run() {
        // Movies and live channels are marked viewed. The now/next lookup runs for every
        // kind.
        if (item.channel.kind == "movie" || item.channel.kind == "live") viewModel.repo.markViewed(item.channel.url)
        viewModel.epg.value = viewModel.repo.nowNext(item.channel.playlistId, item.channel.tvgId)
    }
}
