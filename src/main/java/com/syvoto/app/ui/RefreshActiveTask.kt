/*
 * Calls the view model's non-quiet load for each id in order.
 */
package com.syvoto.app.ui

class RefreshActiveTask(
    private val viewModel: MainViewModel,
    private val ids: List<Long>
) {
    suspend fun run() {
        ids.forEach { viewModel.load(it, quiet = false) }
    }
}
