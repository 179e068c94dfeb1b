package com.syvoto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.syvoto.app.BackHandler
import com.syvoto.app.R
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.Episode
import com.syvoto.app.data.WatchProgress
import com.syvoto.app.stringResource

/** Detail page of a series: header, season chips and the episodes of the shown season. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SeriesScreen(
    vm: MainViewModel, series: ChannelItem, season: Int?, onSeason: (Int?) -> Unit, epList: LazyListState,
) {
    BackHandler(true) { vm.closeSeries() }
    val details by vm.seriesDetails.collectAsState()
    val episodes by vm.episodes.collectAsState()
    val progress by vm.seriesProgress.collectAsState()
    val eps = episodes
    val byUrl = progress.associateBy { it.url }
    // Resume target: the latest unfinished row (a started episode or the queued next one).
    val resume = progress.filter { !it.finished }.maxByOrNull { it.updatedAt }
        ?.let { p -> eps?.firstOrNull { it.url == p.url } }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        TextButton({ vm.closeSeries() }) { Text(stringResource(R.string.back)) }
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
            DetailPoster(details?.image ?: series.channel.logo, 170.dp)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(series.channel.name, style = MaterialTheme.typography.headlineSmall)
                MediaDetailsText(details, series.channel.rating, plotLines = 4)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (resume != null) {
                        Button({ vm.playEpisode(series, resume) }) { Text(stringResource(R.string.resume_episode)) }
                    }
                    OutlinedButton({ vm.toggleFavorite(series); vm.openSeries.value = series.copy(favorite = !series.favorite) }) {
                        Text(stringResource(if (series.favorite) R.string.fav_remove else R.string.fav_add))
                    }
                }
            }
        }
        when {
            eps == null -> CircularProgressIndicator(Modifier.padding(24.dp))
            eps.isEmpty() -> Text(stringResource(R.string.no_episodes), Modifier.padding(24.dp))
            else -> {
                val seasons = eps.map { it.season }.distinct()
                val shown = season?.takeIf { it in seasons } ?: seasons.first()
                LazyRow(
                    Modifier.padding(vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    items(seasons) { n ->
                        FilterChip(
                            selected = n == shown, onClick = { onSeason(n) },
                            label = { Text(stringResource(R.string.season_fmt, n)) },
                        )
                    }
                }
                LazyColumn(
                    Modifier.weight(1f).fillMaxWidth(), state = epList,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(eps.filter { it.season == shown }) { e ->
                        EpisodeRow(e, byUrl[e.url]) { vm.playEpisode(series, e) }
                    }
                }
            }
        }
    }
}

/** "number. title", duration, plot and the watched bar of one episode. */
@Composable
private fun EpisodeRow(e: Episode, p: WatchProgress?, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp)).background(rowColor)
            .clickable(onClick = onClick).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("${e.number}. ${e.title}", style = MaterialTheme.typography.titleSmall)
        e.duration?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        e.plot?.takeIf { it.isNotBlank() }?.let {
            Text(it, maxLines = 3, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        }
        // Finished episodes show a full bar; a queued one (nothing watched yet) shows none.
        val f = when {
            p == null -> 0f
            p.finished -> 1f
            else -> p.fraction
        }
        if (f > 0f) LinearProgressIndicator(progress = { f }, modifier = Modifier.fillMaxWidth())
    }
}
