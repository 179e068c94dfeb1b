/*
 * Renders the favorites entry of the group list with the favorite count, and marks it selected
 * whenever the favorites filter is on. Tapping it calls showFavorites on the view model and then
 * scrolls the grid to the top.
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

/** Favorites group-row item with its click target; stable across recompositions. */
@Composable
internal fun LazyItemScope.FavoritesRowItem(
    vm: MainViewModel, scope: CoroutineScope, grid: LazyGridState,
    favCount: State<Int>, favOnly: State<Boolean>,
) {
    val s = stringResource(R.string.favorites)
    val favTotal = favCount.value
    val favSelected = favOnly.value
    // Remembered on vm, scope and grid, so the row keeps one stable lambda across recompositions.
    val onClick = remember(vm, scope, grid) { { vm.showFavorites(); scrollToTop(scope, grid) } }
    GroupRow(label = s, count = favTotal, selected = favSelected,
             locked = false, onClick = onClick)
}
