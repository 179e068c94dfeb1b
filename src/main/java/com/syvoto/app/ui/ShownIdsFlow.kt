/*
 * Exposes playlist rows as their ids: collecting subscribes upstream and passes each list through
 * ShownIdsFlowCollector.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ShownIdsFlow(private val upstream: Flow<List<PlaylistEntity>>) : Flow<List<Long>> {
    override suspend fun collect(collector: FlowCollector<List<Long>>) {
        upstream.collect(ShownIdsFlowCollector(collector))
    }
}
