/*
 * Saves the watch position of a channel or episode and, when both a next episode and its series
 * are known, queues that next episode with zeroed progress.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.ChannelEntity
import com.syvoto.app.data.Episode
import com.syvoto.app.data.WatchProgress

/** Запоминает позицию просмотра канала и ставит в очередь следующую серию. */
class SaveProgressTask(
    private val viewModel: MainViewModel,
    private val next: Episode?,
    private val channel: ChannelEntity,
    private val episode: Episode?,
    private val series: ChannelEntity?,
    private val position: Long,
    private val duration: Long,
    private val done: Boolean,
    private val now: Long
) {
    suspend fun run() {
        // A finished item is stored at position 0, and the episode image is preferred over the
        // channel logo.
        val progress = WatchProgress(
            channel.url, channel.playlistId, channel.kind, channel.name,
            episode?.image ?: channel.logo, series?.url,
            position = if (done) 0L else position,
            duration = duration,
            finished = done,
            updatedAt = now
        )
        viewModel.repo.saveProgress(progress)
        // Queuing needs both next and series, because the queued title comes from
        // episodeName(series, next).
        if (next == null || series == null) return
        viewModel.repo.queueProgress(progress.copy(url = next.url, title = viewModel.episodeName(series, next), image = next.image ?: channel.logo, position = 0L, duration = 0L, finished = false))
    }
}
