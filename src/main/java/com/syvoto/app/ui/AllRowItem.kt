/*
 * Renders the "All" entry of the group list with the total that visibleTotal computes from the
 * counts. The entry shows as selected only when no group, favorites or recent filter is active.
 * Tapping it calls showAll on the view model and then scrolls the grid to the top.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.syvoto.app.R
import com.syvoto.app.data.GroupCount
import com.syvoto.app.data.GroupKey
import com.syvoto.app.stringResource
import kotlinx.coroutines.CoroutineScope

/** "All" group-row item with its click target; stable closure across recompositions. */
@Composable
internal fun LazyItemScope.AllRowItem(
    vm: MainViewModel, scope: CoroutineScope, grid: LazyGridState,
    counts: State<List<GroupCount>>, group: State<GroupKey?>,
    favOnly: State<Boolean>, recentOnly: State<Boolean>,
) {
    val s = stringResource(R.string.all)
    val allTotal = visibleTotal(counts.value)
    val allSelected = group.value == null && !favOnly.value && !recentOnly.value
    // Remembered on vm, scope and grid, so GroupRow receives the same lambda across recompositions
    // until one of those changes.
    val onClick = remember(vm, scope, grid) { { vm.showAll(); scrollToTop(scope, grid) } }
    GroupRow(label = s, count = allTotal, selected = allSelected,
             locked = false, onClick = onClick)
}
