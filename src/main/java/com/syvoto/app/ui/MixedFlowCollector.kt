/*
 * Emits true for lists of two or more ids, and false for empty or single-id lists.
 */
package com.syvoto.app.ui

import kotlinx.coroutines.flow.FlowCollector

class MixedFlowCollector(private val downstream: FlowCollector<Boolean>) : FlowCollector<List<Long>> {
    override suspend fun emit(value: List<Long>) {
        downstream.emit(value.size > 1)
    }
}
