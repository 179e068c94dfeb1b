package com.syvoto.app.ui

import com.syvoto.app.data.posterProgress

import kotlinx.coroutines.flow.FlowCollector

class MainViewModelSpecialInlinedMap5_2(private val downstream: FlowCollector<Map<String, Float>>) : FlowCollector<List<Long>> {
    override suspend fun emit(value: List<Long>) {
        // Recomputed for every id list, including an empty one.
        downstream.emit(posterProgress(value))
    }
}
