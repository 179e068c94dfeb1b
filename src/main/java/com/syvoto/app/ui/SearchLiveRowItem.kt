/*
 * Shows the live-channel search results as a horizontally scrolling row with 8 dp gaps, building
 * one ContentTile per channel and keying each tile by its channel id.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.syvoto.app.data.ChannelItem

internal class SearchLiveRowItem(
    val results: SearchResults,
    val viewModel: MainViewModel,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope) {

            // The row-building lambda is remembered until results or viewModel change, so LazyRow
            // gets the same content instance across recompositions.
            val liveRow = remember(results, viewModel) {
                { scope: LazyListScope ->
                    scope.items(
                        results.live,
                        key = { item: ChannelItem -> item.channel.id },
                    ) { item ->
                        ContentTile(
                            title = item.channel.name,
                            logoUrl = item.channel.logo,
                            channel = item.channel,
                            viewModel = viewModel,
                        )
                    }
                }
            }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), content = liveRow)

    }
}
