package com.syvoto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.syvoto.app.BackHandler
import com.syvoto.app.R
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.stringResource
import java.text.DateFormat
import java.util.Date

/** The archive of one channel, newest first and grouped by day. */
@Composable
fun ReplayProgramsScreen(vm: MainViewModel, channel: ChannelItem) {
    BackHandler(true) { vm.closeReplay() }
    val programs by vm.replayPrograms.collectAsState()
    val time = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }
    val date = remember { DateFormat.getDateInstance(DateFormat.MEDIUM) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton({ vm.closeReplay() }) { Text(stringResource(R.string.back)) }
            Text(channel.channel.name, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        val list = programs
        when {
            list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            list.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.replay_no_programs))
            }
            else -> {
                // groupBy keeps the order of first appearance, so days stay newest first too.
                val days = remember(list) { list.sortedByDescending { it.start }.groupBy { date.format(Date(it.start)) } }
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                    days.forEach { (day, progs) ->
                        item {
                            Text(day, Modifier.padding(top = 12.dp, bottom = 4.dp), style = MaterialTheme.typography.titleSmall,
                                color = MaterialTheme.colorScheme.primary)
                        }
                        items(progs) { p ->
                            Text(
                                "${time.format(Date(p.start))} – ${time.format(Date(p.stop))}  ${p.title}",
                                Modifier.fillMaxWidth().padding(vertical = 2.dp).background(rowColor)
                                    .clickable { vm.playReplay(channel, p) }.padding(12.dp),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
            }
        }
    }
}
