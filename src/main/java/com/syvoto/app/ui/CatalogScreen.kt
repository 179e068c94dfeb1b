/*
 * Builds the movies and series browser, plus the group sidebar and picker button it shares with
 * other screens. CatalogScreen reads kind, query, sort and the paged channels from the view model.
 * The search field and sort menu write straight back into vm.query and vm.sort. GroupSidebar lists
 * All, Favorites, Recent and the named groups from vm.groupCounts. A click on a group goes through
 * GroupClickAction, and the lockedGroup state it receives opens UnlockDialog. The caller owns the
 * grid state, so the sidebar can scroll the same grid that the screen shows.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import com.syvoto.app.BackHandler
import com.syvoto.app.R
import com.syvoto.app.data.GroupKey
import com.syvoto.app.stringResource

/** Movies or series browser: groups on the left, a paged poster grid on the right. */
@Composable
fun CatalogScreen(vm: MainViewModel, grid: LazyGridState, onNavigate: (Screen) -> Unit) {
    // Back is always intercepted here and returns to Home.
    BackHandler(true) { onNavigate(Screen.Home) }
    val kind by vm.kind.collectAsState()
    val query by vm.query.collectAsState()
    val sort by vm.sort.collectAsState()
    // Kept as a State and passed on, so the value is read inside ChannelCell rather than in this
    // function.
    val watched = vm.posterProgress.collectAsState()
    val channels = vm.pagedChannels.collectAsLazyPagingItems()
    // Each pair holds the value stored in vm.sort and its label id. "number" is also the label
    // shown when vm.sort holds a value that isn't listed.
    val sorts = listOf(
        "number" to R.string.sort_number, "name" to R.string.sort_name,
        "name_desc" to R.string.sort_name_desc, "rating" to R.string.sort_rating,
    )

    Column(Modifier.fillMaxSize()) {
        // Top bar: back, title, search, sort.
        Row(
            Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TextButton({ onNavigate(Screen.Home) }) { Text(stringResource(R.string.back)) }
            Text(
                stringResource(if (kind == "series") R.string.nav_series else R.string.nav_movies),
                style = MaterialTheme.typography.titleLarge,
            )
            OutlinedTextField(
                query, { vm.query.value = it }, Modifier.weight(1f), singleLine = true,
                placeholder = { Text(stringResource(R.string.search)) },
            )
            // Each option pairs a translated label with a lambda that stores its sort value.
            CatalogPicker(
                stringResource(sorts.firstOrNull { it.first == sort }?.second ?: R.string.sort_number),
                sorts.map { (value, label) -> stringResource(label) to { vm.sort.value = value } },
                Modifier.width(180.dp),
            )
        }
        Row(Modifier.fillMaxSize()) {
            // scrollOnSource is true here, so switching playlists also resets the grid to the top.
            GroupSidebar(vm, grid, scrollOnSource = true, Modifier.width(240.dp).fillMaxHeight().padding(8.dp))
            Box(Modifier.weight(1f).fillMaxHeight()) {
                LazyVerticalGrid(
                    GridCells.Adaptive(150.dp), Modifier.fillMaxSize(), state = grid,
                    contentPadding = PaddingValues(8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Cells are keyed by channel id so they keep their identity as pages load or
                    // shift.
                    items(channels.itemCount, key = channels.itemKey { it.channel.id }) { i ->
                        ChannelCell(channels, i, vm, watched)
                    }
                }
                // The empty message waits until the refresh is no longer loading. Otherwise a
                // first load, which also has zero items, would briefly show "empty".
                if (channels.itemCount == 0 && channels.loadState.refresh !is LoadState.Loading) {
                    Text(stringResource(R.string.empty_section), Modifier.align(Alignment.Center))
                }
            }
        }
    }
}

/**
 * The groups column of Live TV and the catalogue: source picker (when several playlists are shown), All,
 * Favorites, Recent and the groups; a locked group asks the PIN. [scrollOnSource]: a new source also
 * scrolls [grid] to the top.
 */
@Composable
internal fun GroupSidebar(vm: MainViewModel, grid: LazyGridState, scrollOnSource: Boolean, modifier: Modifier = Modifier) {
    // Collected State objects are handed to the row items, so each row reads only what it shows.
    val active by vm.active.collectAsState()
    val source by vm.source.collectAsState()
    val mixed by vm.mixed.collectAsState()
    val counts = vm.groupCounts.collectAsState()
    val group = vm.group.collectAsState()
    val favOnly = vm.favOnly.collectAsState()
    val recentOnly = vm.recentOnly.collectAsState()
    val favCount = vm.favoriteCount.collectAsState()
    val recentCount = vm.recentCount.collectAsState()
    val scope = rememberCoroutineScope()
    // Non-null while the PIN dialog is open for that group. Both UnlockDialog and GroupClickAction
    // use this same state.
    val lockedGroup = remember { mutableStateOf<GroupKey?>(null) }
    Column(modifier) {
        // The source picker appears only when more than one playlist is active.
        if (active.size > 1) {
            val all = stringResource(R.string.all_playlists)
            // Source id 0 stands for all active playlists, as the first option shows.
            val choose = { id: Long -> vm.chooseSource(id); if (scrollOnSource) scrollToTop(scope, grid) }
            val options = listOf(all to { choose(0L) }) + active.map { p -> p.name to { choose(p.id) } }
            // When source matches no active playlist, for example 0, the label falls back to the
            // "all" text.
            CatalogPicker(active.firstOrNull { it.id == source }?.name ?: all, options, Modifier.fillMaxWidth())
        }
        // Groups without a key get no named row. Each kept group is paired with its non-null key.
        val named = counts.value.mapNotNull { g -> g.key?.let { g to it } }
        LazyColumn(Modifier.weight(1f)) {
            item { AllRowItem(vm, scope, grid, counts, group, favOnly, recentOnly) }
            item { FavoritesRowItem(vm, scope, grid, favCount, favOnly) }
            item { RecentRowItem(vm, scope, grid, recentCount, recentOnly) }
            // A row is selected when its key equals vm.group.
            items(named) { (g, k) ->
                GroupRow(
                    label = vm.groupLabel(k, mixed), count = g.count,
                    selected = group.value == k, locked = g.locked,
                    onClick = GroupClickAction(g, k, vm, lockedGroup, scope, grid),
                )
            }
        }
    }
    // Placed outside the Column. It draws nothing while lockedGroup is null.
    UnlockDialog(vm, lockedGroup)
}

/** A button showing the current choice and a menu of the others. */
@Composable
internal fun CatalogPicker(label: String, options: List<Pair<String, () -> Unit>>, modifier: Modifier = Modifier) {
    // Open state is local to each picker instance.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        OutlinedButton({ open = true }, Modifier.fillMaxWidth()) {
            Text("$label ▾", maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        DropdownMenu(open, { open = false }) {
            // The current choice is highlighted by comparing texts, so two options with the same
            // text would both be highlighted.
            options.forEach { (text, action) ->
                DropdownMenuItem(
                    text = {
                        Text(text, color = if (text == label) MaterialTheme.colorScheme.primary else Color.Unspecified)
                    },
                    onClick = { open = false; action() },
                )
            }
        }
    }
}
