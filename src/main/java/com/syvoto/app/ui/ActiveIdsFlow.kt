/*
 * Exposes playlist rows as their ids: collecting subscribes upstream and routes each list through
 * ActiveIdsFlowCollector, one collector per collection.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ActiveIdsFlow(private val upstream: Flow<List<PlaylistEntity>>) : Flow<List<Long>> {
    override suspend fun collect(collector: FlowCollector<List<Long>>) {
        upstream.collect(ActiveIdsFlowCollector(collector))
    }
}
