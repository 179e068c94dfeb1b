/*
 * Each emission passes the full latest list to posterProgress and forwards the resulting map, and
 * this collector keeps no state between emissions.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.WatchProgress
import com.syvoto.app.data.posterProgress

import kotlinx.coroutines.flow.FlowCollector

class PosterProgressFlowCollector(private val downstream: FlowCollector<Map<String, Float>>) : FlowCollector<List<WatchProgress>> {
    override suspend fun emit(value: List<WatchProgress>) {
        downstream.emit(posterProgress(value))
    }
}
