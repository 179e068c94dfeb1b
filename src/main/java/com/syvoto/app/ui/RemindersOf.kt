/*
 * Emits reminders from the DAO playlistReminders query for the given playlist ids into the calling
 * collector.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.ReminderEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<ReminderEntity>>.remindersOf(model: MainViewModel,
    ids: List<Long>) {
  val src: Flow<List<ReminderEntity>> = when {
      // With no ids, one empty list is emitted and the query is skipped.
      ids.isEmpty() -> flowOf(emptyList())
      else -> model.repo.dao.playlistReminders(ids)
    }
  emitAll(src)
}
