package com.syvoto.app.data

import kotlin.jvm.internal.Ref

/**
 * Forwards to add with the channel as the last argument; count is shared by reference so progress
 * totals survive across calls.
 */
private suspend fun addChannelHeader(channel: ChannelEntity, batch: ArrayList<ChannelEntity>, auth: XtreamAuth?, count: Ref.IntRef, repository: Repository, onProgress: (Int) -> Unit) {
    add(batch, auth, count, repository, onProgress, channel)
}
