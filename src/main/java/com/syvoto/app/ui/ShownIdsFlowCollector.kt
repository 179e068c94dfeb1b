/*
 * Forwards each playlist list as its ids in the same order, keeping duplicates, and an empty list
 * gives an empty one.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity

import kotlinx.coroutines.flow.FlowCollector

class ShownIdsFlowCollector(private val downstream: FlowCollector<List<Long>>) : FlowCollector<List<PlaylistEntity>> {
    override suspend fun emit(value: List<PlaylistEntity>) {
        downstream.emit(value.map { it.id })
    }
}
