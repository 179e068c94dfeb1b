package com.syvoto.app.ui

import android.app.Application
import com.syvoto.app.AndroidViewModel
import com.syvoto.app.Prefs
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.EpgEntity
import com.syvoto.app.data.Episode
import com.syvoto.app.data.GroupKey
import com.syvoto.app.data.PlaylistEntity
import com.syvoto.app.data.Repository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

class MainViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = Repository(app)
    private val prefs = Prefs(app)

    private val group = MutableStateFlow<GroupKey?>(null)

    private val query = MutableStateFlow("")

    private val sort = MutableStateFlow("def")
    private val unlocked = MutableStateFlow(false)

    private val current: StateFlow<PlaylistEntity?> = MutableStateFlow(null)

    private val kind = MutableStateFlow("live")

    private val channels: StateFlow<List<ChannelItem>> = MutableStateFlow(emptyList())

    private val playingEpisode = MutableStateFlow<Episode?>(null)
    private var startAt = 0L
    private val status = MutableStateFlow(0)
    private val progress = MutableStateFlow(0)
    private val error = MutableStateFlow<String?>(null)
    private val playing = MutableStateFlow<ChannelItem?>(null)
    private val epg = MutableStateFlow<List<EpgEntity>>(emptyList())
    private var loading = false

    /**
     * Refreshes playlist [id]. Failures are shown in [error] unless [quiet]; the refresh
     * time is stored only when nothing failed.
     */
    private suspend fun load(id: Long, quiet: Boolean) {
        // A refresh already running makes later calls return at once, so overlapping requests are
        // dropped rather than queued.
        if (loading) return
        loading = true
        // The old message is cleared before every attempt, including quiet ones that will not set
        // a new one.
        error.value = null
        try {
            val failed = repo.refresh(id, { status.value = it }, { progress.value = it })
            if (failed.isNotEmpty() && !quiet) {
                error.value = failed.joinToString(" | ")
            }
            // Only a fully successful refresh stores the time, so a partial failure leaves the old
            // value under "refreshed_<id>".
            if (failed.isEmpty()) {
                prefs.edit().putLong("refreshed_$id", System.currentTimeMillis()).apply()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still ends; the finally block still clears
            // loading and the counters.
            if (e is CancellationException) throw e
            if (!quiet) {
                error.value = e.message ?: e.javaClass.simpleName
            }
        } finally {
            loading = false
            status.value = 0
            progress.value = 0
        }
    }

    fun toggleFavorite(item: ChannelItem): Job = viewModelScope.launch {
        repo.setFavorite(item.channel, !item.favorite)
    }

    /** Starts [item] at position [from]; live channels with an id are remembered. */
    fun play(item: ChannelItem, from: Long = 0L, episode: Episode? = null) {
        // Only live channels with a non-zero id are remembered.
        if (item.channel.kind == "live" && item.channel.id != 0L) {
            rememberChannel(item.channel)
        }
        startAt = from
        playingEpisode.value = episode
        playing.value = item
        // The guide of the previous channel is dropped so it is never shown for the new one.
        epg.value = emptyList()
        viewModelScope.launch {
            com.syvoto.app.playback.StreamHealth.observe(
                item.channel.id,
                item.channel.playlistId,
                this@MainViewModel
            )
        }
    }

    /** Switches to the channel [delta] places away in the current list, wrapping around. */
    fun zap(delta: Int) {
        val list = channels.value
        val now = playing.value ?: return
        val idx = list.indexOfFirst { it.channel.id == now.channel.id }
        // A playing channel that is not in the current list leaves playback unchanged.
        if (idx < 0 || list.isEmpty()) return
        // Adding list.size before the second modulo keeps the index non-negative for negative
        // deltas; with 5 channels at index 1 and delta -3, (1-3)%5 is -2, then (-2+5)%5 gives 3.
        play(list[((idx + delta) % list.size + list.size) % list.size])
    }

    fun stop() {
        playing.value = null
    }

    suspend fun streamUrl(url: String): String {
        // The playing channel's playlist wins over the current one; with neither, the url is
        // returned unchanged.
        val pid = playing.value?.channel?.playlistId ?: (current.value ?: return url).id
        return repo.streamUrl(url, pid)
    }

    /** Shared OkHttp client of the repository. */
    val okHttp: OkHttpClient
        get() = repo.http

    private data class Filter(
        val ids: List<Long>,
        val kind: String,
        val group: GroupKey?,
        val query: String,
        val view: View,
    )

    private data class Section(
        val ids: List<Long>,
        val kind: String,
        val unlocked: Boolean,
    )

    private data class View(
        val fav: Boolean,
        val recent: Boolean,
        val sort: String,
        val unlocked: Boolean,
    )
}
