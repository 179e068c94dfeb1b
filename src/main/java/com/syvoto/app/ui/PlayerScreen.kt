package com.syvoto.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import com.syvoto.app.AppSettings
import com.syvoto.app.BackHandler
import com.syvoto.app.LocalContext
import com.syvoto.app.R
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.EpgEntity
import com.syvoto.app.data.Episode
import com.syvoto.app.data.clockTime
import com.syvoto.app.stringResource
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.Request

/** Message for a stream VLC gave up on: expiry, else what one probe of [url] answers. */
internal suspend fun playbackError(vm: MainViewModel, url: String): Int {
    if (vm.subscriptionExpired()) return R.string.error_expired
    return withContext(Dispatchers.IO) {
        try {
            val req = Request.Builder().url(url).header("Range", "bytes=0-0").build()
            vm.okHttp.newCall(req).execute().use {
                when (it.code) {
                    401, 403 -> R.string.error_denied
                    404, 410 -> R.string.error_not_found
                    in 500..599 -> R.string.error_server
                    in 200..299 -> R.string.error_format
                    else -> R.string.error_other
                }
            }
        } catch (_: IOException) {
            R.string.error_network
        } catch (_: IllegalArgumentException) {
            R.string.error_other // not an http(s) address
        }
    }
}

/** Now and next programme, from vm.epg. */
@Composable
internal fun PlayerNowNext(epg: List<EpgEntity>) {
    val fmt = remember { DateFormat.getTimeInstance(DateFormat.SHORT) }
    epg.take(2).forEachIndexed { i, e ->
        Text(
            "${stringResource(if (i == 0) R.string.now else R.string.next)}  ${fmt.format(Date(e.start))}  ${e.title}",
            maxLines = 1, overflow = TextOverflow.Ellipsis, color = Color.White,
        )
    }
}

@Composable
private fun PlayerCtl(label: String, onClick: () -> Unit) = TextButton(onClick) { Text(label, color = Color.White) }

@Composable
private fun PlayerMenu(label: String, open: Boolean, onOpen: () -> Unit, onClose: () -> Unit, items: @Composable ColumnScope.() -> Unit) {
    Box {
        PlayerCtl(label, onOpen)
        DropdownMenu(open, onClose, content = items)
    }
}

@Composable
private fun PlayerMenuItem(text: String, inUse: Boolean? = null, onClick: () -> Unit) =
    DropdownMenuItem(text = { Text(text) }, onClick = onClick, leadingIcon = inUse?.let { { RadioButton(it, null) } })

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PlayerScreen(vm: MainViewModel, item: ChannelItem, embedded: Boolean = false, onFullscreen: () -> Unit = {}) {
    val ctx = LocalContext.current
    val window = com.syvoto.app.LocalWindowState.current
    val events = remember { Channel<VlcVideo.Event>(Channel.UNLIMITED) }
    val video = remember { runCatching { VlcVideo(Vlc.factory(ctx)) { events.trySend(it) } }.getOrNull() }
    if (video == null) {
        BackHandler(!embedded) { vm.stop() }
        Box(Modifier.fillMaxSize().background(Color.Black), Alignment.Center) {
            Text(stringResource(R.string.error_other), color = Color.White)
        }
        return
    }
    DisposableEffect(video) { onDispose { video.release(); vm.inPip.value = false } }
    val pip by vm.inPip.collectAsState()
    val sleepAt by vm.sleepAt.collectAsState()
    val epg by vm.epg.collectAsState()
    val current by rememberUpdatedState(item)
    val live = item.channel.kind == MainViewModel.KIND_LIVE
    var url by remember { mutableStateOf("") }
    var retries by remember { mutableIntStateOf(0) }
    var reconnecting by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<Int?>(null) }
    var upNext by remember { mutableStateOf<Episode?>(null) }
    var left by remember { mutableIntStateOf(10) }
    var aspect by remember { mutableStateOf(AppSettings.get(ctx, AppSettings.ASPECT, AppSettings.DEFAULT_ASPECT)) }
    var menu by remember { mutableStateOf("") }
    var tracks by remember { mutableStateOf(emptyList<Track>()) }
    var trackInUse by remember { mutableIntStateOf(-1) }
    var drag by remember { mutableStateOf<Float?>(null) }
    var moved by remember { mutableLongStateOf(0L) }
    var shown by remember { mutableStateOf(true) }
    val episode = remember(item) { vm.playingEpisode.value }
    val save = { vm.saveProgress(item, episode, video.currentPosition, video.duration) }

    // Play each item; save progress every 10 s and when it is left.
    LaunchedEffect(item) {
        failure = null; reconnecting = false; retries = 0; upNext = null
        url = vm.streamUrl(item.channel.url)
        val cache = when (AppSettings.get(ctx, AppSettings.BUFFER_SIZE, AppSettings.DEFAULT_BUFFER_SIZE)) { "small" -> 1000; "large" -> 8000; else -> 3000 }
        video.play(url, arrayOf(":network-caching=$cache"), vm.startAt)
        try { while (true) { delay(10_000); if (video.isPlaying) save() } } finally { save() }
    }
    // Player events arrive on VLC's thread; handle them here.
    LaunchedEffect(video) {
        for (e in events) when (e) {
            VlcVideo.Event.Playing -> reconnecting = false
            VlcVideo.Event.Failed -> if (retries < 3) {
                retries++; reconnecting = true; delay(2000); video.restart()
            } else {
                reconnecting = false; failure = playbackError(vm, url)
            }
            VlcVideo.Event.Finished -> {
                val next = vm.playingEpisode.value?.let { vm.nextEpisode(it) }
                if (next != null) upNext = next
                else if (current.channel.kind != MainViewModel.KIND_LIVE) vm.stop()
            }
            VlcVideo.Event.TracksReady -> {
                retries = 0
                val audio = AppSettings.get(ctx, AppSettings.AUDIO_LANGUAGE, "")
                val subs = AppSettings.get(ctx, AppSettings.SUBTITLES_ON, "off") == "on"
                val subLang = AppSettings.get(ctx, AppSettings.SUBTITLE_LANGUAGE, "")
                video.later {
                    if (audio.isNotEmpty()) video.audioTracks().firstOrNull { it.name.contains(audio, true) }
                        ?.let { video.setAudioTrack(it.id) }
                    val sub = if (subs) video.subtitleTracks().firstOrNull { it.name.contains(subLang, true) } else null
                    video.setSubtitleTrack(sub?.id ?: -1)
                }
            }
        }
    }
    LaunchedEffect(upNext) {
        val n = upNext ?: return@LaunchedEffect
        for (s in 10 downTo 1) { left = s; delay(1000) }
        upNext = null; vm.playNext(n)
    }
    LaunchedEffect(moved) { shown = true; delay(3000); shown = false }
    val now by produceState(System.currentTimeMillis()) { while (true) { delay(15_000); value = System.currentTimeMillis() } }
    BackHandler(!embedded || pip) { if (pip) vm.inPip.value = false else { save(); vm.stop() } }

    Box(
        Modifier.fillMaxSize().background(Color.Black).pointerInput(Unit) {
            awaitPointerEventScope { while (true) { awaitPointerEvent(); moved = System.nanoTime() } }
        },
    ) {
        Canvas(Modifier.fillMaxSize()) { video.frame.longValue; with(video) { drawTo(aspect) } }
        if (pip) {
            Box(Modifier.align(Alignment.TopEnd)) { PlayerCtl(stringResource(R.string.pip)) { vm.inPip.value = false } }
        } else {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                val f = failure
                val n = upNext
                if (f != null) {
                    Text(stringResource(f), color = Color.White)
                    Button({ failure = null; retries = 0; video.restart() }) { Text(stringResource(R.string.retry)) }
                } else if (reconnecting) {
                    Text(stringResource(R.string.reconnecting), color = Color.White)
                } else if (n != null) {
                    Text(stringResource(R.string.next_episode_in, left), color = Color.White)
                    Button({ upNext = null; vm.playNext(n) }) { Text(stringResource(R.string.next_episode_now)) }
                }
            }
            if (embedded || shown || menu.isNotEmpty()) Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.6f)).padding(8.dp),
            ) {
                if (live && !embedded) PlayerNowNext(epg)
                val dur = video.duration
                if (dur > 0) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(clockTime(video.currentPosition), color = Color.White)
                    Slider(
                        drag ?: video.currentPosition.coerceIn(0L, dur).toFloat(), { drag = it },
                        Modifier.weight(1f).padding(horizontal = 8.dp),
                        valueRange = 0f..dur.toFloat(),
                        onValueChangeFinished = { drag?.let { video.seekTo(it.toLong()) }; drag = null },
                    )
                    Text(clockTime(dur), color = Color.White)
                }
                FlowRow(itemVerticalAlignment = Alignment.CenterVertically) {
                    PlayerCtl(if (video.isPlaying) "||" else "▶") { video.togglePause() }
                    if (live) {
                        PlayerCtl(stringResource(R.string.prev_channel)) { vm.zap(-1) }
                        PlayerCtl(stringResource(R.string.next_channel)) { vm.zap(1) }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(stringResource(R.string.player_volume), color = Color.White)
                        Slider(video.volume.toFloat(), { video.applyVolume(it.toInt()) }, Modifier.width(120.dp), valueRange = 0f..100f)
                    }
                    val close = { menu = "" }
                    PlayerMenu(stringResource(R.string.player_audio), menu == "audio",
                        { video.later { tracks = video.audioTracks(); trackInUse = video.audioTrack(); menu = "audio" } }, close) {
                        tracks.forEach { t -> PlayerMenuItem(t.name, t.id == trackInUse) { video.setAudioTrack(t.id); close() } }
                    }
                    PlayerMenu(stringResource(R.string.player_subtitles), menu == "subs",
                        { video.later { tracks = video.subtitleTracks(); trackInUse = video.subtitleTrack(); menu = "subs" } }, close) {
                        PlayerMenuItem(stringResource(R.string.subtitles_off), trackInUse == -1) { video.setSubtitleTrack(-1); close() }
                        tracks.forEach { t -> PlayerMenuItem(t.name, t.id == trackInUse) { video.setSubtitleTrack(t.id); close() } }
                    }
                    PlayerMenu(stringResource(R.string.aspect_title), menu == "aspect", { menu = "aspect" }, close) {
                        listOf("fit" to R.string.aspect_fit, "fill" to R.string.aspect_fill).forEach { (v, label) ->
                            PlayerMenuItem(stringResource(label)) { aspect = v; AppSettings.set(ctx, AppSettings.ASPECT, v); close() }
                        }
                    }
                    val sleepLabel = sleepAt?.let { stringResource(R.string.sleep_left, ((it - now + 59_999) / 60_000).coerceAtLeast(1L).toInt()) }
                    PlayerMenu(sleepLabel ?: stringResource(R.string.sleep_title), menu == "sleep", { menu = "sleep" }, close) {
                        PlayerMenuItem(stringResource(R.string.sleep_off)) { vm.setSleepTimer(0); close() }
                        listOf(15, 30, 60, 90).forEach { m ->
                            PlayerMenuItem(stringResource(R.string.sleep_minutes, m)) { vm.setSleepTimer(m); close() }
                        }
                    }
                    PlayerCtl(stringResource(R.string.player_fullscreen)) {
                        if (embedded) onFullscreen()
                        else window?.let {
                            it.placement = if (it.placement == WindowPlacement.Fullscreen) WindowPlacement.Floating
                            else WindowPlacement.Fullscreen
                        }
                    }
                    PlayerCtl(stringResource(R.string.pip)) { vm.inPip.value = true }
                    if (!embedded) PlayerCtl(stringResource(R.string.back)) { save(); vm.stop() }
                }
            }
        }
    }
}
