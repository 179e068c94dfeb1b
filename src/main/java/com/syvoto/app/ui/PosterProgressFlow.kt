/*
 * Maps each emitted list of watch progress records to a string-to-float map, handing each
 * conversion to PosterProgressFlowCollector.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.WatchProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class PosterProgressFlow(private val upstream: Flow<List<WatchProgress>>) : Flow<Map<String, Float>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Float>>) {
        upstream.collect(PosterProgressFlowCollector(collector))
    }
}
