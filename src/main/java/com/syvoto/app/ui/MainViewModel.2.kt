package com.syvoto.app.ui

import androidx.paging.cachedIn
import com.syvoto.app.AndroidViewModel
import com.syvoto.app.AppSettings
import com.syvoto.app.Context
import com.syvoto.app.Reminders
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.EpgEntity
import com.syvoto.app.data.Episode
import com.syvoto.app.data.GroupKey
import com.syvoto.app.data.MediaDetails
import com.syvoto.app.data.ReplayProgram
import com.syvoto.app.data.Repository
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(app: Context) : AndroidViewModel(app) {
    /**
     * Reminders reads the repository through this shared field, so it is set as soon as the
     * repository exists, before init runs.
     */
    internal val repo = Repository(app).also { Reminders.repo = it }
    private val prefs = app.getSharedPreferences("syvoto", 0)

    val playlists = repo.playlists.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Cloud account state: the device, whether a sync is running and whether
    // the last one failed.
    private val cloudDevice = MutableStateFlow(repo.cloud.device())
    private val cloudBusy = MutableStateFlow(false)
    private val cloudFailed = MutableStateFlow(false)

    init {
        viewModelScope.launch { repo.restoreReminders() }
        viewModelScope.launch { repo.sealStoredLogins() }
        // A cloud sync runs at start only once the welcome step has been done.
        if (AppSettings.welcomed(app)) syncCloud()
    }

    // Profiles and the active one; kids follows the active profile.
    private val profiles = repo.dao.profiles().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val activeProfile = repo.dao.activeProfile()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val kids = activeProfile.map { it?.kids == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // Last selected playlist and the stored selection of active playlists
    // (null when none is stored).
    private val selectedId = MutableStateFlow(prefs.getLong("selected", -1L))
    /**
     * The stored value is a comma-separated list of ids; entries that are not numbers are skipped,
     * and a missing value stays null.
     */
    private val activeChoice = MutableStateFlow<Set<Long>?>(
        prefs.getString("active_playlists", null)
            ?.split(',')?.mapNotNull(String::toLongOrNull)?.toSet()
    )
    private val group = MutableStateFlow<GroupKey?>(null)
    private val query = MutableStateFlow("")
    private val searchQuery = MutableStateFlow("")
    private val favOnly = MutableStateFlow(false)
    private val recentOnly = MutableStateFlow(false)
    private val sort = MutableStateFlow("number")
    private val unlocked = MutableStateFlow(false)

    // Active playlists: the stored choice, or else the selected playlist.
    val active = combine(playlists, activeChoice, selectedId) { all, choice, selected ->
        val effective = choice?.filter { id -> all.any { it.id == id } }?.takeIf { it.isNotEmpty() }
        // When the stored choice is null or names no existing playlist, the selected playlist is
        // used alone; if that is gone too, nothing is active.
        val set = effective ?: listOf(selected).filter { id -> all.any { it.id == id } }
        all.filter { it.id in set }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Ids of the active playlists, emitted only when they change.
    internal val activeIds = active.map { list -> list.map { it.id } }.distinctUntilChanged()
    // The selected playlist among the active ones, if present.
    internal val current = combine(active, selectedId) { all, sel ->
        all.find { it.id == sel }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    private var sourceSection = "live"
    // Source filter over the active playlists: a playlist id, or 0 for all of them.
    private val source = MutableStateFlow(0L)
    /**
     * A source id of 0 shows every active playlist; any other id narrows to that playlist and
     * shows nothing if it is not active.
     */
    private val shown = combine(active, source) { all, src ->
        if (src == 0L) all else all.filter { it.id == src }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * distinctUntilChanged keeps the queries from restarting when the shown list is re-emitted
     * with the same ids.
     */
    internal val shownIds = shown.map { list -> list.map { it.id } }.distinctUntilChanged()

    // More than one playlist is shown.
    val mixed = shown.map { list -> list.size > 1 }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val kind = MutableStateFlow("live")
    /**
     * Groups follow the selected playlist only, not every shown one; with no current playlist the
     * list is empty.
     */
    val groups = combine(current, kind) { cur, k -> cur to k }
        .flatMapLatest { (cur, k) ->
            if (cur == null) flowOf(emptyList()) else repo.dao.groups(cur.id, k)
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Section bundles shown ids, kind and unlocked state; the counts below restart whenever any of
     * them changes.
     */
    private val section = combine(shownIds, kind, unlocked, ::Section)

    // Group counts for the sidebar.
    val groupCounts = section.flatMapLatest { activeState ->
        repo.dao.groupCounts(activeState.ids, activeState.kind, activeState.open)
    }.combine(kids) { counts, kidsOn ->
        counts.mapNotNull { row ->
            val name = row.groupName.camouflage(kidsOn)?.trim()
            // Groups whose name camouflage turns to null are dropped, so in kids mode hidden
            // groups vanish from the sidebar instead of showing blank.
            name?.let { safeName -> row.copy(groupName = safeName) }
        }.sortedBy { it.groupName.lowercase() }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val favoriteCount = section.flatMapLatest { repo.dao.favoriteCount(it.ids) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    val recentCount = section.flatMapLatest { repo.dao.recentCount(it.ids) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /**
     * The four flags and sort are packed into one array because combine takes at most five typed
     * flows; the casts below rely on the order favOnly, recentOnly, sort, unlocked.
     */
    private val filter = combine(shownIds, kind, group, query.debounce(200),
        combine(favOnly, recentOnly, sort, unlocked) { f, r, s, o -> arrayOf(f, r, s, o) }) {
            // Query changes are debounced by 200 ms so each keystroke does not restart the channel
            // query.
            ids, k, g, q, rest ->
        @Suppress("UNCHECKED_CAST")
        val (f, r, s, o) = rest as Array<Any>
        Filter(ids, k, g, q, f as Boolean, r as Boolean, s as String, o as Boolean)
    }

    val channels = filter.flatMapLatest { f ->
        repo.dao.channels(f.ids, f.kind, f.group, f.query, f.favorites, f.recents, f.sort,
            f.open)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val pagedChannels = filter.flatMapLatest { f ->
        repo.dao.channelsPaged(f.ids.ifEmpty { listOf(-1L) }, f.kind, f.group, f.query,
            f.favorites, f.recents, f.sort,
            f.open)
    }.cachedIn(viewModelScope)

    val guideChannels = filter.flatMapLatest { f ->
        repo.dao.liveChannelsPaged(f.ids.ifEmpty { listOf(-1L) }, f.group, f.query,
            f.favorites, f.recents,
            f.open)
    }.cachedIn(viewModelScope)

    /**
     * The guide always counts live groups, whatever kind is selected.
     */
    val guideGroups = section.flatMapLatest { activeState ->
        repo.dao.groupCounts(activeState.ids, "live", activeState.open)
    }.combine(kids) { counts, kidsOn ->
        counts.mapNotNull { row ->
            val name = row.groupName.camouflage(kidsOn)?.trim()
            name?.let { safeName -> row.copy(groupName = safeName) }
        }.sortedBy { it.groupName.lowercase() }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val guideUpdating = MutableStateFlow(false)
    val guideVersion = MutableStateFlow(0)

    // ----- Series -----
    val openSeries = MutableStateFlow<ChannelItem?>(null)
    val episodes = MutableStateFlow<List<Episode>?>(null)
    val seriesDetails = MutableStateFlow<MediaDetails?>(null)
    val seriesProgress = openSeries.flatMapLatest { show ->
        if (show == null) flowOf(emptyList())
        else repo.dao.seriesProgress(show.key)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ----- Movies -----
    private val openMovie = MutableStateFlow<ChannelItem?>(null)
    val movieDetails = MutableStateFlow<MediaDetails?>(null)
    val movieProgress = openMovie.flatMapLatest { movie ->
        if (movie == null) flowOf(null) else repo.dao.movieProgress(movie.key)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * With no active playlists an empty list is emitted without querying.
     */
    internal val continueWatching = activeIds.flatMapLatest { ids ->
        if (ids.isEmpty()) flowOf(emptyList())
        else repo.dao.continueWatching(ids)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Watched fraction per poster key.
    internal val posterProgress: StateFlow<Map<String, Float>> = activeIds.flatMapLatest { ids ->
        repo.dao.progress(ids)
    }.map { rows ->
        rows.associate { it.mediaKey to if (it.duration > 0L) it.position.toFloat() / it.duration else 0f }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyMap())

    // ----- Replay / catch-up -----
    // Episode currently playing, or null.
    private val playingEpisode = MutableStateFlow<Episode?>(null)

    internal val replayChannels = activeIds.flatMapLatest { ids ->
        if (ids.isEmpty()) flowOf(emptyList())
        else repo.dao.channelsWithArchive(ids)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val replayChannel = MutableStateFlow<ChannelItem?>(null)
    val replayPrograms = MutableStateFlow<List<ReplayProgram>?>(null)

    // Global search: live channels, movies and series, up to 30 each.
    val searchResults = combine(searchQuery.debounce(300), activeIds) { text, ids -> text to ids }
        .mapLatest { (text, ids) ->
            if (text.length < 2 || ids.isEmpty()) null
            else SearchResults(
                repo.dao.search(ids, "live", text, false, 30),
                repo.dao.search(ids, "movie", text, false, 30),
                repo.dao.search(ids, "series", text, false, 30),
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    val inPip = MutableStateFlow(false)
    // Sleep timer end time, or null.
    val sleepAt = MutableStateFlow<Long?>(null)
    val hasPrevious = MutableStateFlow(false)
    // Digit entry as zapping
    val channelEntry = MutableStateFlow("")
    /**
     * Names of channels with a notified reminder, as a set for quick lookup.
     */
    internal val reminders = activeIds.flatMapLatest { ids ->
        repo.dao.notifiedChannels(ids)
    }.map { names -> names.toSet() }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptySet())
    val status = MutableStateFlow(0)
    val progress = MutableStateFlow(0)
    val error = MutableStateFlow<String?>(null)
    val playing = MutableStateFlow<ChannelItem?>(null)
    val epg = MutableStateFlow<List<EpgEntity>>(emptyList())
}
