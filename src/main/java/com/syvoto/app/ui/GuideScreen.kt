package com.syvoto.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import coil3.compose.AsyncImage
import com.syvoto.app.BackHandler
import com.syvoto.app.R
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.EpgEntity
import com.syvoto.app.data.GroupKey
import com.syvoto.app.data.reminderKey
import com.syvoto.app.stringResource
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.delay

/** The guide's scroll positions, hoisted so they survive leaving the screen. */
class GuideState(val list: LazyListState, val scroll: ScrollState)

/**
 * One hour in milliseconds. The grid spans 25 of them.
 */
private const val HOUR = 3_600_000L
private val NAME_WIDTH = 180.dp
/**
 * Rows and loading placeholders share this height, so the list does not jump as pages arrive.
 */
private val ROW_HEIGHT = 56.dp

/** 4 dp per minute of [ms]. */
private fun span(ms: Long): Dp = (ms / 60_000f * 4f).dp

/**
 * Start and stop in the formatter's short time style, joined by a dash.
 */
private fun DateFormat.range(e: EpgEntity) = "${format(Date(e.start))} – ${format(Date(e.stop))}"

/**
 * A getter, because the theme colour can only be read inside a composition.
 */
private val dim @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/** Start of the local hour holding [t]. */
private fun hourStart(t: Long): Long = Calendar.getInstance().apply {
    // Uses the default time zone. For 14:37:12.500 it gives 14:00:00.000.
    timeInMillis = t; set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

@Composable
fun GuideScreen(vm: MainViewModel, state: GuideState, onBack: () -> Unit) {
    // Always enabled, so back always goes through onBack.
    BackHandler(true) { onBack() }
    val updating by vm.guideUpdating.collectAsState()
    // These are kept as State, not delegated, so the row item classes read the value when they
    // compose.
    val groups = vm.guideGroups.collectAsState()
    val group = vm.group.collectAsState()
    val favOnly = vm.favOnly.collectAsState()
    val favCount = vm.favoriteCount.collectAsState()
    val mixed by vm.mixed.collectAsState()
    val version by vm.guideVersion.collectAsState()
    val reminders by vm.reminders.collectAsState()
    val channels = vm.guideChannels.collectAsLazyPagingItems()
    // Set when a locked group is tapped. UnlockDialog shows while it is non-null.
    val lockedGroup = remember { mutableStateOf<GroupKey?>(null) }
    var selected by remember { mutableStateOf<Selection?>(null) }
    // Ticks each minute so the highlight follows the clock.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The tick starts at first composition, not on a minute boundary, so the highlight can lag by
    // up to a minute.
    LaunchedEffect(Unit) { while (true) { delay(60_000); now = System.currentTimeMillis() } }
    // The window opens one hour before the current hour and lasts 25 hours. At 14:37 it runs from
    // 13:00 to 14:00 the next day.
    val from = hourStart(now) - HOUR
    val to = from + 25 * HOUR
    // Remembered once, so the format follows the locale at first composition.
    val fmt = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text(stringResource(R.string.back)) }
            Text(stringResource(R.string.nav_guide), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            if (updating) Text(stringResource(R.string.guide_updating), color = dim)
            TextButton({ vm.refreshGuide() }, enabled = !updating) { Text(stringResource(R.string.refresh)) }
        }
        Row(Modifier.fillMaxSize()) {
            LazyColumn(Modifier.width(220.dp).fillMaxHeight().padding(horizontal = 8.dp)) {
                item { GuideAllRowItem(vm, groups, group, favOnly).invoke(this) }
                item { GuideFavoritesRowItem(vm, favCount, favOnly).invoke(this) }
                for (g in groups.value) {
                    // Groups without a key get no row, but unlocked ones still count toward All.
                    val key = g.key ?: continue
                    item {
                        // Highlighted by group alone, whatever favOnly holds.
                        GroupRow(vm.groupLabel(key, mixed), g.count, group.value == key, g.locked,
                            GroupTapAction(g, key, vm, lockedGroup))
                    }
                }
            }
            Box(Modifier.weight(1f).fillMaxHeight()) {
                // The empty message waits until loading ends, so a guide that is still loading is
                // not shown as empty.
                if (channels.itemCount == 0 && channels.loadState.refresh !is LoadState.Loading) {
                    Text(stringResource(R.string.guide_empty), Modifier.align(Alignment.Center))
                } else Column(Modifier.fillMaxSize()) {
                    // Hour marks, scrolled together with every row.
                    Row(Modifier.fillMaxWidth().height(24.dp)) {
                        Spacer(Modifier.width(NAME_WIDTH))
                        // The header and every row share state.scroll, so they scroll horizontally
                        // together.
                        Box(Modifier.weight(1f).horizontalScroll(state.scroll)) {
                            // Total width is 25 h × 60 min × 4 dp = 6000 dp.
                            Box(Modifier.width(span(to - from)).fillMaxHeight()) {
                                for (h in 0 until 25) {
                                    // Label h sits h × 240 dp from the start, because one hour
                                    // spans 240 dp.
                                    Text(fmt.format(Date(from + h * HOUR)), Modifier.offset(x = span(h * HOUR)).padding(start = 4.dp),
                                        style = MaterialTheme.typography.labelMedium, color = dim)
                                }
                            }
                        }
                    }
                    LazyColumn(Modifier.fillMaxSize(), state = state.list) {
                        // Keyed by channel id so rows keep their state across page loads. Ids must
                        // be unique within the list.
                        items(channels.itemCount, key = channels.itemKey { it.channel.id }) { i ->
                            val item = channels[i]
                            // Slots not yet loaded get a blank row of the same height.
                            if (item == null) Spacer(Modifier.fillMaxWidth().height(ROW_HEIGHT))
                            else GuideRow(vm, item, state.scroll, from, to, now, version, reminders, fmt) { selected = Selection(item, it) }
                        }
                    }
                }
            }
        }
    }
    selected?.let { (item, e) ->
        val close = { selected = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text(e.title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    Text(fmt.range(e), color = dim)
                    e.description?.takeIf { it.isNotBlank() }?.let { Text(it, Modifier.padding(top = 8.dp)) }
                }
            },
            // The action depends on whether the programme is on now, past (with an archive) or ahead.
            confirmButton = {
                when {
                    // Tested in order: on air, then ended with an archive, then upcoming. An ended
                    // programme without an archive gets no action button.
                    e.start <= now && now < e.stop ->
                        TextButton({ close(); vm.play(item) }) { Text(stringResource(R.string.watch)) }
                    e.stop <= now && item.channel.archiveDays > 0 ->
                        TextButton({ close(); vm.replayFromGuide(item, e) }) { Text(stringResource(R.string.watch_again)) }
                    e.start > now -> TextButton({ vm.toggleReminder(item, e); close() }) {
                        // The label follows the current reminders, so the same button either sets
                        // or removes one.
                        val on = reminderKey(item.channel.url, e.start) in reminders
                        Text(stringResource(if (on) R.string.reminder_remove else R.string.reminder_set))
                    }
                    else -> {}
                }
            },
            dismissButton = { TextButton(close) { Text(stringResource(R.string.close)) } },
        )
    }
    UnlockDialog(vm, lockedGroup)
}

/** One channel: name cell and its programmes placed by time. */
@Composable
private fun GuideRow(
    vm: MainViewModel, item: ChannelItem, scroll: ScrollState, from: Long, to: Long, now: Long, version: Int,
    reminders: Set<String>, fmt: DateFormat, onPick: (EpgEntity) -> Unit,
) {
    val ch = item.channel
    // Reloads when the channel, guide version or window start changes. to always follows from, so
    // it needs no key. Rows show no programmes until the query returns.
    val programs by produceState(emptyList<EpgEntity>(), ch.id, version, from) {
        value = vm.guidePrograms(ch.playlistId, ch.tvgId, from, to)
    }
    Row(Modifier.fillMaxWidth().height(ROW_HEIGHT).padding(vertical = 1.dp)) {
        Row(Modifier.width(NAME_WIDTH).fillMaxHeight().background(rowColor).padding(horizontal = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            AsyncImage(model = ch.logo, contentDescription = null, modifier = Modifier.size(32.dp))
            Text(ch.name, Modifier.padding(start = 6.dp), maxLines = 2, overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall)
        }
        Box(Modifier.weight(1f).fillMaxHeight().horizontalScroll(scroll)) {
            Box(Modifier.width(span(to - from)).fillMaxHeight()) {
                for (e in programs) {
                    // Each programme is clipped to the window. One lying wholly outside ends with
                    // t <= s and is skipped.
                    val s = maxOf(e.start, from)
                    val t = minOf(e.stop, to)
                    if (t <= s) continue
                    // On air from start inclusive to stop exclusive, the same test the dialog
                    // uses.
                    val current = e.start <= now && now < e.stop
                    val mark = if (reminderKey(ch.url, e.start) in reminders) "◷ " else ""
                    // x and width use the clipped times, so a programme that began before from
                    // starts at the left edge.
                    Column(Modifier.offset(x = span(s - from)).width(span(t - s)).fillMaxHeight().padding(1.dp)
                        .background(if (current) selectedColor else rowColor)
                        .clickable { onPick(e) }.padding(horizontal = 6.dp, vertical = 4.dp)) {
                        Text(mark + e.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyMedium)
                        Text(fmt.range(e), maxLines = 1, style = MaterialTheme.typography.labelSmall, color = dim)
                    }
                }
            }
        }
    }
}
