/*
 * ExpiryText turns a playlist's expiry time into a localized "expires" line. It rounds the
 * remaining days up and shows an error colour once the time has passed. DashboardScreen collects
 * the view model's playlists, active set, current playlist, load status, error and
 * continue-watching list, and lays them out in one scrolling column. Most navigation tiles first
 * call a view-model step that prepares the destination, such as openSection("movie"), then
 * navigate. NavTile draws those fixed-size cards.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.syvoto.app.AppSettings
import com.syvoto.app.LocalContext
import com.syvoto.app.R
import com.syvoto.app.data.EXPIRY_UNLIMITED
import com.syvoto.app.painterResource
import com.syvoto.app.stringResource
import kotlin.math.ceil

/** "Expires in …" for a playlist's expiry time (null or 0 = unlimited). */
@Composable
fun ExpiryText(expiresAt: Long?) {
    // A null expiry is treated as the unlimited sentinel.
    val at = expiresAt ?: EXPIRY_UNLIMITED
    // Negative once the expiry has passed.
    val left = at - System.currentTimeMillis()
    val text = when {
        at == EXPIRY_UNLIMITED -> stringResource(R.string.expires_unlimited)
        // Exactly zero time left already counts as expired.
        left <= 0 -> stringResource(R.string.expired)
        else -> ceil(left / 86_400_000.0).toInt().let { days ->
            stringResource(R.string.expires_label) + " " +
                LocalContext.current.resources.getQuantityString(R.plurals.expires_days, days, days)
        }
    }
    val cs = MaterialTheme.colorScheme
    // Only a limited playlist that has expired gets the error colour.
    Text(text, style = MaterialTheme.typography.bodySmall,
        color = if (at != EXPIRY_UNLIMITED && left <= 0) cs.error else cs.onSurfaceVariant)
}

/** Home: current playlist, load status, active playlists, navigation tiles, Continue watching. */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(vm: MainViewModel, onNavigate: (Screen) -> Unit) {
    val ctx = LocalContext.current
    val playlists by vm.playlists.collectAsState()
    val active by vm.active.collectAsState()
    val current by vm.current.collectAsState()
    val status by vm.status.collectAsState()
    val progress by vm.progress.collectAsState()
    val error by vm.error.collectAsState()
    val continueList by vm.continueWatching.collectAsState()
    // Read on entry; settings replace home, so a change shows on return.
    val showContinue = remember { AppSettings.get(ctx, AppSettings.CONTINUE_WATCHING, AppSettings.DEFAULT_CONTINUE_WATCHING) == "on" }
    // Whether the current-playlist dropdown is open.
    var picking by remember { mutableStateOf(false) }
    val cs = MaterialTheme.colorScheme
    val type = MaterialTheme.typography

    // The whole home screen scrolls vertically. The continue-watching LazyRow scrolls on the other
    // axis, so the two don't conflict.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp), Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.app_name), style = type.headlineMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = { vm.refreshActive() }) { Text(stringResource(R.string.refresh)) }
        }
        // With no current playlist, neither its name nor its expiry line is shown.
        current?.let { cur ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.playlist_fmt, cur.name), style = type.titleMedium)
                // Small picker of the current playlist among the active ones.
                if (active.size > 1) Box {
                    TextButton(onClick = { picking = true }) { Text("▾") }
                    DropdownMenu(expanded = picking, onDismissRequest = { picking = false }) {
                        active.forEach { p ->
                            DropdownMenuItem(text = { Text(p.name) }, onClick = { picking = false; vm.select(p.id) })
                        }
                    }
                }
            }
            ExpiryText(cur.expiresAt)
        }
        // With no playlists at all, the screen offers a shortcut to the servers screen to add one.
        if (playlists.isEmpty()) {
            Text(stringResource(R.string.no_playlist))
            Button(onClick = { onNavigate(Screen.Servers) }) { Text(stringResource(R.string.add_playlist)) }
        }
        // status holds a string resource id, and 0 means nothing is loading. Nonzero values are
        // passed straight to stringResource.
        if (status != 0) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(status))
                // The count appears only when progress is above zero.
                if (progress > 0) Text("$progress", color = cs.onSurfaceVariant)
            }
            // Indeterminate bar, shown for as long as status is nonzero.
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        error?.let { e ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Retry calls vm.refresh(), while the top button calls vm.refreshActive().
                Text(stringResource(R.string.error_fmt, e), color = cs.error, modifier = Modifier.weight(1f))
                TextButton(onClick = { vm.refresh() }) { Text(stringResource(R.string.retry)) }
            }
        }
        // Chips appear only with more than one playlist. A chip is selected when its playlist is
        // in the active set, and tapping it toggles that membership.
        if (playlists.size > 1) {
            Text(stringResource(R.string.playlists_hint), style = type.labelMedium, color = cs.onSurfaceVariant)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                playlists.forEach { p ->
                    FilterChip(selected = active.any { it.id == p.id }, onClick = { vm.toggleActive(p.id) }, label = { Text(p.name) })
                }
            }
        }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Live, Movies, Series and Guide call the view model before navigating, so the
            // destination opens on prepared state. Replay, Search, Servers, Settings and Profiles
            // only navigate.
            NavTile(R.drawable.ic_nav_live, R.string.nav_live) { vm.openLive(); onNavigate(Screen.Live) }
            NavTile(R.drawable.ic_nav_movies, R.string.nav_movies) { vm.openSection("movie"); onNavigate(Screen.Catalog) }
            NavTile(R.drawable.ic_nav_series, R.string.nav_series) { vm.openSection("series"); onNavigate(Screen.Catalog) }
            NavTile(R.drawable.ic_nav_replay, R.string.nav_replay) { onNavigate(Screen.Replay) }
            NavTile(R.drawable.ic_nav_guide, R.string.nav_guide) { vm.openGuide(); onNavigate(Screen.Guide) }
            // A null icon makes a label-only tile.
            NavTile(null, R.string.search) { onNavigate(Screen.Search) }
            NavTile(R.drawable.ic_nav_server, R.string.nav_servers) { onNavigate(Screen.Servers) }
            NavTile(null, R.string.nav_settings) { onNavigate(Screen.Settings) }
            NavTile(null, R.string.profiles) { onNavigate(Screen.Profiles) }
        }
        // Shown only when the setting, read on entry, is on and the list has entries.
        if (showContinue && continueList.isNotEmpty()) {
            Text(stringResource(R.string.continue_watching), style = type.titleMedium)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(continueList) { p ->
                    Card(onClick = { vm.resume(p) }, modifier = Modifier.width(220.dp)) {
                        Box {
                            // rowColor fills the poster area while the image loads or when p.image
                            // gives nothing.
                            AsyncImage(p.image, null, Modifier.fillMaxWidth().height(124.dp).background(rowColor),
                                contentScale = ContentScale.Crop)
                            // The small circle removes this entry through vm.dropFromContinue,
                            // while a tap on the rest of the card resumes it.
                            Box(Modifier.align(Alignment.TopEnd).padding(4.dp).size(28.dp)
                                .background(Color.Black.copy(alpha = 0.6f), CircleShape).clickable { vm.dropFromContinue(p) },
                                contentAlignment = Alignment.Center) { Text("✕", color = Color.White) }
                        }
                        Text(p.title, Modifier.padding(8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // fraction is clamped to 0..1 and is 0 when the duration is unknown.
                        LinearProgressIndicator(progress = { p.fraction }, modifier = Modifier.fillMaxWidth())
                    }
                }
            }
        }
    }
}

/** One big navigation button: an optional icon over its label. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun NavTile(icon: Int?, label: Int, onClick: () -> Unit) {
    // Fixed size so tiles line up evenly in the FlowRow.
    Card(onClick = onClick, modifier = Modifier.size(width = 170.dp, height = 120.dp)) {
        Column(Modifier.fillMaxSize().padding(12.dp), Arrangement.Center, Alignment.CenterHorizontally) {
            // Without an icon the tile has no spacer, and the label is centred alone.
            if (icon != null) {
                Icon(painterResource(icon), null, Modifier.size(44.dp))
                Spacer(Modifier.height(8.dp))
            }
            // Long labels wrap to at most two lines and are then ellipsized.
            Text(stringResource(label), style = MaterialTheme.typography.titleSmall, textAlign = TextAlign.Center,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}
