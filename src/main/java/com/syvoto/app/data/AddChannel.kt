package com.syvoto.app.data

import kotlin.jvm.internal.Ref

/**
 * Forwards to add with the channel as the last argument; count is shared by reference so progress
 * totals survive across calls.
 */
private suspend fun addChannel(channel: ChannelEntity, batch: ArrayList<ChannelEntity>, auth: XtreamAuth?, count: Ref.IntRef, repository: Repository, onProgress: (Int) -> Unit) {
    // The channel moves from first to last argument. The same count object carries the running
    // total across calls.
    add(batch, auth, count, repository, onProgress, channel)
}

/** Adds [c] to [batch] (with the login hidden when [auth] is given) and stages the batch once it
 *  holds 500 rows, reporting the running [count]. */
internal suspend fun add(
    batch: ArrayList<ChannelEntity>, auth: XtreamAuth?, count: Ref.IntRef, repository: Repository,
    onProgress: (Int) -> Unit, c: ChannelEntity,
) {
    // The login is hidden in a copy, and [c] itself is left unchanged.
    batch.add(if (auth != null) c.copy(url = hideLogin(c.url, auth)) else c)
    count.element++
    if (batch.size == 500) {
        repository.dao.stageChannels(batch.map { it.staged() })
        batch.clear()
        // Progress is reported every 500 rows, for example 500, 1000 and 1500.
        onProgress(count.element)
    }
}
