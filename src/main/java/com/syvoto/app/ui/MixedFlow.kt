/*
 * Reports, for each id list upstream emits, whether it holds more than one id, using
 * MixedFlowCollector.
 */
package com.syvoto.app.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MixedFlow(private val upstream: Flow<List<Long>>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(MixedFlowCollector(collector))
    }
}
