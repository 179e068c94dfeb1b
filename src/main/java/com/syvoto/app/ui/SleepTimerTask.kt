/*
 * After delayMs, clears the view model's sleepAt and then calls its stop.
 */
package com.syvoto.app.ui

import kotlinx.coroutines.delay

/** Останавливает воспроизведение по таймеру сна. */
class SleepTimerTask(
    private val viewModel: MainViewModel,
    private val delayMs: Long
) {
    suspend fun run() {
        // Cancelling the coroutine during this delay skips both steps.
        delay(delayMs)
        viewModel.sleepAt.value = null
        viewModel.stop()
    }
}
