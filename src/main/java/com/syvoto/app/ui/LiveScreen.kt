package com.syvoto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.syvoto.app.BackHandler
import com.syvoto.app.R
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.stringResource

/** A small action button of the live pane. */
@Composable
fun LiveAction(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick, Modifier.padding(4.dp)) { Text(label) }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LiveScreen(vm: MainViewModel, onNavigate: (Screen) -> Unit) {
    DisposableEffect(vm) { vm.liveOpen = true; onDispose { vm.liveOpen = false } }
    val playing by vm.playing.collectAsState()
    val channels by vm.channels.collectAsState()
    val query by vm.query.collectAsState()
    val sort by vm.sort.collectAsState()
    val entry by vm.channelEntry.collectAsState()
    val epg by vm.epg.collectAsState()
    val pip by vm.inPip.collectAsState()
    val hasPrevious = vm.hasPrevious.collectAsState()
    val fullscreen = remember { mutableStateOf(false) }
    val grid = rememberLazyGridState()
    // One player, moved between pane and full screen without restarting.
    val player = remember {
        movableContentOf { p: ChannelItem ->
            PlayerScreen(vm, p, embedded = true, onFullscreen = { fullscreen.value = !fullscreen.value })
        }
    }
    val full = (fullscreen.value || pip) && playing != null
    BackHandler(true) {
        if (fullscreen.value) fullscreen.value = false else { vm.stop(); onNavigate(Screen.Home) }
    }

    Box(Modifier.fillMaxSize()) {
        val p = playing
        if (full && p != null) {
            Box(Modifier.fillMaxSize().background(Color.Black)) { player(p) }
        } else Column(Modifier.fillMaxSize()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ vm.stop(); onNavigate(Screen.Home) }) { Text(stringResource(R.string.back)) }
                Text(stringResource(R.string.nav_live), style = MaterialTheme.typography.titleLarge)
            }
            Row(Modifier.weight(1f).padding(8.dp)) {
                GroupSidebar(vm, grid, scrollOnSource = false, Modifier.width(260.dp))
                Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(query, { vm.query.value = it }, Modifier.weight(1f), singleLine = true,
                            label = { Text(stringResource(R.string.search)) })
                        val sorts = listOf("number" to R.string.sort_number, "name" to R.string.sort_name,
                            "name_desc" to R.string.sort_name_desc, "rating" to R.string.sort_rating)
                        CatalogPicker(stringResource(sorts.firstOrNull { it.first == sort }?.second ?: R.string.sort_number),
                            sorts.map { (v, label) -> stringResource(label) to { SortLiveReference(vm).invoke(v) } },
                            Modifier.width(180.dp))
                    }
                    if (channels.isEmpty()) Text(stringResource(R.string.empty_section), Modifier.padding(16.dp))
                    else LazyVerticalGrid(GridCells.Fixed(1), state = grid) {
                        itemsIndexed(channels) { i, c ->
                            val selected = playing?.channel?.id == c.channel.id
                            Row(
                                Modifier.fillMaxWidth().padding(vertical = 2.dp)
                                    .background(if (selected) selectedColor else rowColor)
                                    .clickable(onClick = ShowSelectedOrPlay(selected, vm, c, fullscreen))
                                    .padding(horizontal = 8.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text("${i + 1}", Modifier.width(48.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
                                AsyncImage(model = c.channel.logo, contentDescription = null, modifier = Modifier.size(32.dp))
                                Text(c.channel.name, Modifier.weight(1f).padding(start = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                                if (c.favorite) Text("★", color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                }
                if (p != null) Column(Modifier.weight(1.3f)) {
                    Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Color.Black)) { player(p) }
                    // The list's row carries the current favourite flag; the playing item keeps the one it started with.
                    val row = channels.firstOrNull { it.channel.id == p.channel.id } ?: p
                    FlowRow { ChannelActionsRow(vm, row, hasPrevious).invoke(this) }
                    PlayerNowNext(epg)
                }
            }
        }
        if (entry.isNotEmpty()) Text(entry, Modifier.align(Alignment.TopEnd).padding(24.dp),
            color = Color.White, style = MaterialTheme.typography.displayLarge)
    }
}
