package com.syvoto.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Routes the Back button to registered handlers. The topmost enabled handler wins.
 */
object Back {
    /** A Back handler; only enabled handlers receive presses. */
    class Handler(var enabled: Boolean, var action: () -> Unit)

    /**
     * A snapshot list lets Compose observe changes to the registered handlers.
     */
    private val handlers: SnapshotStateList<Handler> = mutableStateListOf()

    fun add(h: Handler) { handlers.add(h) }
    fun remove(h: Handler) { handlers.remove(h) }

    /** Runs the topmost enabled handler; false if none (so the host can ignore it). */
    fun press(): Boolean {
        // Handlers added later take priority, so the most recently registered enabled one receives
        // the press.
        val h = handlers.lastOrNull { it.enabled } ?: return false
        h.action()
        return true
    }
}
