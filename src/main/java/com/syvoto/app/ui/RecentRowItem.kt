/*
 * Renders the recently-watched entry of the group list with its count, and marks it selected
 * whenever the recent filter is on. Tapping it calls showRecent on the view model, then scrolls
 * the grid to the top.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.syvoto.app.R
import com.syvoto.app.stringResource
import kotlinx.coroutines.CoroutineScope

/** Recently-watched row item with its click target; stable closure. */
@Composable
internal fun LazyItemScope.RecentRowItem(
    vm: MainViewModel, scope: CoroutineScope, grid: LazyGridState,
    recentCount: State<Int>, recentOnly: State<Boolean>,
) {
    val s = stringResource(R.string.recent)
    val rCount = recentCount.value
    // Selection depends on recentOnly alone, unlike the All row, which also checks the group and
    // favorites state.
    val rSelected = recentOnly.value
    val onClick = remember(vm, scope, grid) { { vm.showRecent(); scrollToTop(scope, grid) } }
    GroupRow(label = s, count = rCount, selected = rSelected,
             locked = false, onClick = onClick)
}
