/*
 * Draws the movie results of a search as posters, together with the current watched map.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class SearchMoviesItem(
    val results: SearchResults,
    val viewModel: MainViewModel,
    val watched: State<Map<String, Float>>,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {
        // Reading watched.value here subscribes this item to that state, so it recomposes on
        // change.
        Posters(results.movies, watched.value, viewModel)
    }
}
