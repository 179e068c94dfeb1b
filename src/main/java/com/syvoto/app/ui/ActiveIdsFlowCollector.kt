/*
 * Converts each incoming playlist list into its ids, in the same order, and forwards that list
 * downstream.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity

import kotlinx.coroutines.flow.FlowCollector

class ActiveIdsFlowCollector(private val downstream: FlowCollector<List<Long>>) : FlowCollector<List<PlaylistEntity>> {
    override suspend fun emit(value: List<PlaylistEntity>) {
        downstream.emit(value.map { it.id })
    }
}
