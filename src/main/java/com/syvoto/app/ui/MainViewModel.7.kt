package com.syvoto.app.ui

import android.app.Application
import com.syvoto.app.AndroidViewModel
import com.syvoto.app.data.ChannelEntity
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.EpgEntity
import com.syvoto.app.data.Episode
import com.syvoto.app.data.MediaDetails
import com.syvoto.app.data.PlaylistEntity
import com.syvoto.app.data.WatchProgress
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {

    val status = MutableStateFlow<Int?>(null)
    val progress = MutableStateFlow(0)
    val error = MutableStateFlow<String?>(null)
    val playing = MutableStateFlow<ChannelItem?>(null)
    val epg = MutableStateFlow<List<EpgEntity>>(emptyList())

    /** The series whose episodes are open, if any. */
    private val openSeries = MutableStateFlow<ChannelItem?>(null)
    val episodes = MutableStateFlow<List<Episode>?>(null)

    /** The on-demand item whose detail page is open, if any. */
    private val openMovie = MutableStateFlow<ChannelItem?>(null)
    val movieDetails = MutableStateFlow<MediaDetails?>(null)

    /** Opens the selected movie's detail page and loads its details in the background. */
    fun openMovie(item: ChannelItem) {
        // An item whose playlist is unknown opens nothing.
        val pl = playlistOf(item.channel.playlistId) ?: return
        openMovie.value = item
        // Clears the previous movie's details so they never show under the new item.
        movieDetails.value = null
        viewModelScope.launch {
            // A failed load leaves the details null.
            movieDetails.value = runCatching { repo.movieDetails(pl, item.channel) }.getOrNull()
        }
    }

    fun closeMovie() { openMovie.value = null }

    fun toggleOpenMovieFavorite() {
        val item = openMovie.value ?: return
        toggleFavorite(item)
        // Flips the local copy so the open page shows the new state without a reload.
        openMovie.value = item.copy(favorite = !item.favorite)
    }

    /** Series carry [SERIES_PREFIX]; everything else opens as a movie. */
    fun open(item: ChannelItem) {
        if (item.channel.url.startsWith(SERIES_PREFIX)) openSeries(item) else openMovie(item)
    }

    /** "Show – S1E2". */
    fun episodeName(series: ChannelEntity, e: Episode) = "${series.name} \u2013 S${e.season}E${e.number}"

    /** Plays an episode, resuming from its own saved position. */
    fun playEpisode(series: ChannelItem, e: Episode) = viewModelScope.launch {
        // A finished or missing record starts the episode from zero.
        val saved = repo.dao.progress(e.url)?.takeUnless { it.finished }?.position ?: 0L
        val episodeItem = ChannelItem(
            series.channel.copy(id = 0, name = episodeName(series.channel, e), url = e.url, tvgId = null),
            favorite = false,
        )
        play(episodeItem, saved, episode = e)
    }

    /** The episode that follows [current] in the series, or null at the end. */
    fun nextEpisode(current: Episode?): Episode? {
        val eps = episodes.value ?: return null
        // A null current episode matches nothing, so this returns null.
        val i = eps.indexOfFirst { it.url == current?.url }
        return if (i < 0) null else eps.getOrNull(i + 1)
    }

    fun playNext(next: Episode) {
        val series = openSeries.value ?: return
        playEpisode(series, next)
    }

    /** Records how far [item] got. LIVE channels and videos of unknown length are skipped.
     *  A title is "finished" once played past 95 %, and finishing an episode
     *  queues the one after it. */
    fun saveProgress(item: ChannelItem, episode: Episode?, position: Long, duration: Long) {
        val ch = item.channel
        if (ch.kind == KIND_LIVE || duration <= 0) return
        // With a duration of 100000 ms, any position from 95000 ms on counts as finished.
        val finished = position >= duration * 0.95
        // Unfinished titles under 15 seconds in are not recorded, so brief sampling never creates
        // a Continue Watching entry.
        if (!finished && position < 15_000) return // barely started
        // The series is taken from the open series, so an episode only gets a subtitle, series URL
        // and up-next entry while its series is open.
        val series = if (episode != null) openSeries.value?.channel else null
        val next = if (finished) nextEpisode(episode) else null
        // The timestamp is taken at call time rather than when the coroutine runs.
        val updatedAt = System.currentTimeMillis()
        viewModelScope.launch {
            repo.saveProgress(
                WatchProgress(
                    url = episode?.url ?: ch.url,
                    playlistId = ch.playlistId,
                    title = episode?.let { episodeName(ch, it) } ?: ch.name,
                    subtitle = series?.name,
                    kind = if (episode != null) "series" else ch.kind,
                    position = position,
                    duration = duration,
                    finished = finished,
                    seriesUrl = series?.url,
                    posterUrl = series?.tvgLogo ?: ch.tvgLogo,
                    updatedAt = updatedAt,
                ),
            )
            if (next != null) {
                // Safe only while the open series stays non-null whenever an episode finishes with
                // a successor; otherwise this throws.
                repo.queueUpNext(series!!, next)
                repo.prepareNextPreview(series, next)
            }
        }
    }

    /** Resumes a Continue Watching entry: re-opens the series and plays the saved
     *  episode, or plays a movie from the saved position. */
    fun resume(p: WatchProgress) = viewModelScope.launch {
        // Series progress is looked up by the series URL, movies by their own URL; an unknown
        // channel is ignored.
        val item = repo.dao.channelByUrl(p.playlistId, p.seriesUrl ?: p.url)
            ?.let { ChannelItem(it, favorite = false) } ?: return@launch
        if (p.seriesUrl == null) {
            play(item, p.position)
        } else {
            // Waits for the episode list so the lookup below sees the loaded episodes, not the
            // previous ones.
            openSeries(item).join() // loads the episode list
            // If the saved episode is no longer in the list, nothing plays.
            episodes.value?.firstOrNull { it.url == p.url }?.let { playEpisode(item, it) }
        }
    }

    /** Drops the unfinished progress of [p] (all episodes of a series share one key). */
    fun dropFromContinue(p: WatchProgress) =
        viewModelScope.launch { repo.dao.dropUnfinished(p.seriesUrl ?: p.url) }

    fun select(id: Long) {
        // Persisted first so the selection survives a restart.
        prefs.edit().putLong(KEY_SELECTED, id).apply()
        selectedId.value = id
        // Clears the group and error of the previously selected playlist.
        group.value = null
        error.value = null
    }

    /** Adds a playlist, selects it and refreshes it right away. */
    fun addPlaylist(p: PlaylistEntity) = viewModelScope.launch {
        val id = repo.addPlaylist(p)
        // The new playlist is made active before it is selected and refreshed.
        addActive(listOf(id))
        select(id)
        refresh(id)
    }

    companion object {
        private const val KEY_SELECTED = "selected"
        /** Prepended to channel.url for series. */
        const val SERIES_PREFIX = "series://"
        /** Channels.kind value of live channels. */
        const val KIND_LIVE = "live"
    }
}
