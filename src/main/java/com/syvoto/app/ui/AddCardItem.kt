package com.syvoto.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** Grid cell for the add card; clicking it sets adding. */
internal class AddCardItem(
    private val adding: MutableState<Boolean>,
) {
    /**
     * The scope parameter is unused; the cell holds no state of its own.
     */
    @Composable
    fun invoke(scope: LazyGridItemScope) {
        // Only ever sets adding to true; clearing it is left to the owner of the state.
        AddCard(onClick = { adding.value = true })
    }
}
