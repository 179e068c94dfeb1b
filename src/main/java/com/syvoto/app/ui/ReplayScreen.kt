package com.syvoto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.syvoto.app.BackHandler
import com.syvoto.app.R
import com.syvoto.app.stringResource

/** Channels with a catch-up archive; a click opens the channel's archive. */
@Composable
fun ReplayScreen(vm: MainViewModel, onBack: () -> Unit) {
    BackHandler(true) { onBack() }
    val channels by vm.replayChannels.collectAsState()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text(stringResource(R.string.back)) }
            Text(stringResource(R.string.nav_replay), style = MaterialTheme.typography.titleLarge)
        }
        if (channels.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(stringResource(R.string.replay_empty)) }
        } else LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            items(channels, key = { it.channel.id }) { item ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp).background(rowColor)
                        .clickable { vm.openReplay(item) }.padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AsyncImage(model = item.channel.logo, contentDescription = null, modifier = Modifier.size(40.dp))
                    Text(item.channel.name, Modifier.weight(1f).padding(horizontal = 12.dp), maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                    Text("${item.channel.archiveDays}d", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
