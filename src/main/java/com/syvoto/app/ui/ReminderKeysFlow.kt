/*
 * Exposes reminders as a set of their keys, and each collection subscribes upstream through its
 * own ReminderKeysFlowCollector.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.ReminderEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReminderKeysFlow(private val upstream: Flow<List<ReminderEntity>>) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(ReminderKeysFlowCollector(collector))
    }
}
