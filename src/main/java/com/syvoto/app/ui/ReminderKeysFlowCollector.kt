/*
 * Keys each reminder by its url and start via reminderKey, and the set merges reminders that
 * produce equal keys into one entry.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.ReminderEntity
import com.syvoto.app.data.reminderKey

import kotlinx.coroutines.flow.FlowCollector

class ReminderKeysFlowCollector(private val downstream: FlowCollector<Set<String>>) : FlowCollector<List<ReminderEntity>> {
    override suspend fun emit(value: List<ReminderEntity>) {
        downstream.emit(value.map { reminderKey(it.url, it.start) }.toSet())
    }
}
