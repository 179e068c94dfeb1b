/*
 * Renders the guide's Favorites entry as a GroupRow whose count and highlight follow shared State
 * and whose click shows favorites.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.syvoto.app.R
import com.syvoto.app.stringResource

/** The Favorites row item. */
internal class GuideFavoritesRowItem(
    private val vm: MainViewModel,
    private val count: State<Int>,
    private val favOnly: State<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        GroupRow(
            label = stringResource(R.string.favorites),
            count = count.value,
            selected = favOnly.value,
            onClick = { vm.showFavorites() },
        )
    }
}
