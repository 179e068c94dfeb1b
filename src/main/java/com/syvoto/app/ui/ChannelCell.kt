/*
 * Draws one cell of the paged channel grid. While the item at this index is still null it shows a
 * blank rounded placeholder tile. Once loaded, it shows a poster card with the channel's watch
 * fraction and with open and favorite callbacks bound to the view model.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.syvoto.app.data.ChannelItem
import androidx.paging.compose.LazyPagingItems

/** One cell of the channel grid: paged poster card, or a blank tile while it loads. */
@Composable
internal fun LazyGridItemScope.ChannelCell(
    channels: LazyPagingItems<ChannelItem>,
    i: Int,
    vm: MainViewModel,
    watched: State<Map<String, Float>>,
) {
    // Indexing LazyPagingItems returns null for an item that is not yet loaded, and it also tells
    // the pager this position was accessed, which can trigger further page loads.
    val item = channels[i]
    if (item == null) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(0.78f)
                .clip(RoundedCornerShape(8.dp)).background(rowColor)
        )
    } else {
        // Both callbacks are keyed on vm and item, so a different item at this index gets fresh
        // lambdas.
        PosterCard(
            item = item,
            // watch fraction for this channel, if any
            watched = watched.value[item.channel.url],
            onClick = remember(vm, item) { { vm.open(item) } },
            onFavorite = remember(vm, item) { { vm.toggleFavorite(item) } },
        )
    }
}
