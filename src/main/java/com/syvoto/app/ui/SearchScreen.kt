package com.syvoto.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.syvoto.app.BackHandler
import com.syvoto.app.R
import com.syvoto.app.data.ChannelEntity
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.stringResource

/** Global search over live channels, movies and series of the active playlists. */
@Composable
fun SearchScreen(vm: MainViewModel, onBack: () -> Unit) {
    BackHandler(true) { onBack() }
    val query by vm.searchQuery.collectAsState()
    val results by vm.searchResults.collectAsState()
    val watched = vm.posterProgress.collectAsState()
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onBack) { Text(stringResource(R.string.back)) }
            OutlinedTextField(
                query, { vm.searchQuery.value = it }, Modifier.weight(1f).focusRequester(focus),
                singleLine = true, placeholder = { Text(stringResource(R.string.search)) },
            )
        }
        // Null: fewer than 2 characters or nothing active; nothing is shown.
        val r = results
        if (r != null) {
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (r.live.isNotEmpty()) {
                    searchHeader(R.string.nav_live)
                    item { SearchLiveRowItem(r, vm).invoke(this) }
                }
                if (r.movies.isNotEmpty()) {
                    searchHeader(R.string.nav_movies)
                    item { SearchMoviesItem(r, vm, watched).invoke(this) }
                }
                if (r.series.isNotEmpty()) {
                    searchHeader(R.string.nav_series)
                    item { SearchSeriesItem(r, vm, watched).invoke(this) }
                }
            }
        }
    }
}

private fun LazyListScope.searchHeader(title: Int) = item {
    Text(stringResource(title), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium)
}

/** A live-channel result: logo and name; a click plays it in the live section. */
@Composable
fun ContentTile(title: String, logoUrl: String?, channel: ChannelEntity, viewModel: MainViewModel) {
    Card(Modifier.size(160.dp, 110.dp).clickable { viewModel.playFromSearch(ChannelItem(channel, false)) }) {
        Column(Modifier.fillMaxSize().padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AsyncImage(
                model = logoUrl, contentDescription = null,
                modifier = Modifier.fillMaxWidth().weight(1f), contentScale = ContentScale.Fit,
            )
            Text(
                title, Modifier.padding(top = 4.dp), maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** A horizontal row of posters (search results). */
@Composable
fun Posters(items: List<ChannelItem>, watched: Map<String, Float>, viewModel: MainViewModel) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        items(items, key = { it.channel.id }) { item ->
            Box(Modifier.width(140.dp)) {
                PosterCard(
                    item, watched[item.channel.url],
                    onClick = { viewModel.open(item) },
                    onFavorite = { viewModel.toggleFavorite(item) },
                )
            }
        }
    }
}
