package com.syvoto.app.ui

import androidx.compose.runtime.internal.StabilityInferred
import androidx.paging.PagingData
import com.syvoto.app.AndroidViewModel
import com.syvoto.app.Prefs
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.CloudDevice
import com.syvoto.app.data.EpgEntity
import com.syvoto.app.data.Episode
import com.syvoto.app.data.GroupCount
import com.syvoto.app.data.GroupKey
import com.syvoto.app.data.MediaDetails
import com.syvoto.app.data.PlaylistEntity
import com.syvoto.app.data.ProfileEntity
import com.syvoto.app.data.ReplayProgram
import com.syvoto.app.data.Repository
import com.syvoto.app.data.WatchProgress
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

@StabilityInferred(parameters = 0)
class MainViewModel(
    val repo: Repository,
    private val prefs: Prefs,
) : AndroidViewModel() {

    /**
     * Providers whose key has no matching snapshot summary are dropped, so a source only appears
     * once its snapshot exists. The list keeps the providers' order, not the summaries' order.
     */
    private val playlists: StateFlow<List<PlaylistEntity>> =
        combine(repo.snapshotSummaries, repo.providers) { states, providers ->
            providers.mapNotNull { provider ->
                val state = states.firstOrNull { it.snapshotKey == provider.key() } ?: return@mapNotNull null
                provider.toPlaylist(state)
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ---- global -----------------------------------------------------------
    val cloudDevice = MutableStateFlow(CloudDevice())
    val cloudBusy = MutableStateFlow(false)
    val cloudFailed = MutableStateFlow(false)
    val profiles = repo.profiles.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Fallback chain: the profile with the stored id, then the profile at sortOrder 0, then a
     * built-in profile with id 1. The stateIn seed below repeats that built-in profile so the
     * first value and the last fallback agree.
     */
    val activeProfile = combine(repo.profiles, repo.activeProfileId) { all, id ->
        all.firstOrNull { it.id == id } ?: all.firstOrNull { it.sortOrder == 0 } ?: ProfileEntity(1, "Viewer", "🍌", false)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, ProfileEntity(1, "Viewer", "🍌", false))
    /**
     * Eager, so channel, archive and filter queries see the kid flag without waiting for a
     * collector.
     */
    private val kids = activeProfile.map { it.isKid }.stateIn(viewModelScope, SharingStarted.Eagerly, false)
    /**
     * Starts at -1 so, until a playlist is picked, current and active fall back to the first
     * isActive playlist.
     */
    private val selectedId = MutableStateFlow(-1L)
    private val activeChoice = MutableStateFlow<Set<Long>>(emptySet())
    private val group = MutableStateFlow(GroupKey.All)
    private val query = MutableStateFlow("")
    private val favOnly = MutableStateFlow(false)
    private val recentOnly = MutableStateFlow(false)
    private val sort = MutableStateFlow("Playlist")
    private val unlocked = MutableStateFlow(false)
    /** Sources currently merged into browsing and selected for explicit catalog queries. */
    val active = combine(playlists, selectedId) { all, id ->
        val current = all.firstOrNull { it.id == id } ?: all.firstOrNull { it.isActive }
        // Every live source is always merged in. Other kinds count only when active or when they
        // are the current one. For example, with live A, inactive movies B and active series C,
        // selecting B gives [A, B, C]. Selecting nothing gives [A, C].
        all.filter { it.kind == SnapshotKind.LIVE || it.isActive || it.id == current?.id }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val activeIds = active.map { lineup -> lineup.map { it.id } }
    /**
     * Same selection rule as in active, plus a final fallback to the first playlist. The value is
     * null only while the playlist list is empty.
     */
    val current = combine(playlists, selectedId) { all, id ->
        all.firstOrNull { it.id == id } ?: all.firstOrNull { it.isActive } ?: all.firstOrNull()
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // ---- Live TV browser --------------------------------------------------
    private var sourceSection = "live"
    /**
     * Starts at 0, so shown uses the fallbacks below until a live playlist id is chosen.
     */
    private val source = MutableStateFlow(0L)
    val shown = combine(playlists, source) { all, id ->
        val rows = all.filter { it.kind == SnapshotKind.LIVE }
        // Only live sources are considered. The order of preference is the chosen id, then all
        // active live sources, then the first live source. The result is empty only when there is
        // no live playlist at all.
        rows.filter { it.id == id } .ifEmpty { rows.filter { it.isActive } }.ifEmpty { rows.take(1) }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private val shownIds = shown.map { lineup -> lineup.map { it.id } }
    /** More than one source on screen. */
    val mixed = shown.map { it.size > 1 }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)
    private val kind = MutableStateFlow("live")

    /** Group names of the shown sources. */
    val groups = combine(shown, kind, query) { lineup, k, q ->
        if (lineup.isEmpty()) return@combine emptyList<String>()
        repo.groups(lineup.map { it.id }, k, q)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Everything that describes the current live view, in one value.
     */
    private data class Section(
        val ids: List<Long>, val size: Int, val kind: String, val group: GroupKey,
        val query: String, val favOnly: Boolean, val recentOnly: Boolean, val sort: String,
        val unlocked: Boolean, val kids: Boolean,
    )

    /**
     * The nine flows go through the array form of combine, so args are untyped. The index order
     * here must match the order of the flows above. Reordering either side fails with a
     * ClassCastException at runtime, not at compile time.
     */
    private val section = combine(
        shown, kind, group, query, favOnly, recentOnly, sort, unlocked, kids,
    ) { args ->
        @Suppress("UNCHECKED_CAST")
        val lineup = args[0] as List<PlaylistEntity>
        // Besides the ids, size is kept so that a change in the number of shown sources also
        // yields a different Section.
        Section(lineup.map { it.id }, lineup.size, args[1] as String, args[2] as GroupKey, args[3] as String,
                args[4] as Boolean, args[5] as Boolean, args[6] as String, args[7] as Boolean, args[8] as Boolean)
    }

    /** Counts per group. */
    private val groupCounts = kind.flatMapLatest { k ->
        if (k != "live") flowOf(emptyList()) else combine(shownIds, query) { lineup, q -> lineup to q }.flatMapLatest { (lineup, q) ->
            if (lineup.isEmpty()) flowOf(emptyList()) else repo.groupCounts(lineup, q)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** Favourite count across the shown sources. */
    private val favoriteCount = shownIds.flatMapLatest { ids ->
        if (ids.isEmpty()) flowOf(0) else repo.favoriteCount(ids)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    /** Count of recently watched channels across the shown sources. */
    private val recentCount = shownIds.flatMapLatest { ids ->
        if (ids.isEmpty()) flowOf(0) else repo.recentCount(ids)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** Everything that defines the visible section. */
    private val filter = combine(
        shownIds, kind, group, query, favOnly, recentOnly, sort, unlocked, kids,
    ) { args ->
        @Suppress("UNCHECKED_CAST")
        Filter(args[0] as List<Long>, args[1] as String, args[2] as GroupKey, args[3] as String,
               args[4] as Boolean, args[5] as Boolean, args[6] as String, args[7] as Boolean, args[8] as Boolean)
    }

    /**
     * The field order matches the positional casts in filter above. Keep both in step.
     */
    private data class Filter(
        val ids: List<Long>, val kind: String, val group: GroupKey, val query: String,
        val favOnly: Boolean, val recentOnly: Boolean, val sort: String, val unlocked: Boolean, val kids: Boolean,
    )

    /** Playback channel list. */
    val channels = filter.flatMapLatest { f ->
        repo.channels(
            f.ids, f.kind, f.group, f.query, f.sort, CHANNEL_PAGE,
            favoritesOnly = f.favOnly,
            recentOnly = f.recentOnly,
            showAdult = f.unlocked && !f.kids,
            hideKidsAdult = f.kids,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Paged channel list. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val pagedChannels = filter.flatMapLatest { f ->
        repo.pagedChannels(f.ids, f.kind, f.group, f.query, f.favOnly, f.recentOnly, f.sort,
            f.unlocked, f.kids)
    }

    // ---- guide ------------------------------------------------------------
    @OptIn(ExperimentalCoroutinesApi::class)
    val guideChannels = section.flatMapLatest { s ->
        repo.pagedChannels(s.ids, s.kind, s.group, s.query, s.favOnly, s.recentOnly, s.sort,
            s.unlocked, s.kids)
    }
    /**
     * Counted with an empty query, so guide groups keep their totals while a search is typed,
     * unlike groupCounts.
     */
    val guideGroups = shownIds.flatMapLatest { ids ->
        if (ids.isEmpty()) flowOf(emptyList()) else repo.groupCounts(ids, "")
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val guideUpdating = MutableStateFlow(false)
    val guideVersion = MutableStateFlow(0)

    val status = MutableStateFlow(0)
    val progress = MutableStateFlow(0)
    val error = MutableStateFlow("")

    /** Channel currently playing. */
    val playing = MutableStateFlow<ChannelItem?>(null)
    val epg = MutableStateFlow<List<EpgEntity>>(emptyList())
    var importing = false
        internal set

    // ---- series details ---------------------------------------------------
    private val openSeries = MutableStateFlow<ChannelItem?>(null)
    private val episodes = MutableStateFlow<List<Episode>>(emptyList())
    val seriesDetails = MutableStateFlow(MediaDetails(null, null))
    /**
     * flatMapLatest drops the previous series' progress as soon as another one is opened. Closing
     * the series (null) yields an empty list.
     */
    val seriesProgress = openSeries.flatMapLatest { s ->
        if (s == null) kotlinx.coroutines.flow.flowOf(emptyList()) else repo.episodeProgress(s.seriesUrl)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val openMovie = MutableStateFlow<ChannelItem?>(null)
    private val movieDetails = MutableStateFlow(MediaDetails(null, null))
    /**
     * Null while no movie is open, which is also the seed value.
     */
    private val movieProgress = openMovie.flatMapLatest { movie ->
        if (movie == null) kotlinx.coroutines.flow.flowOf(null) else repo.movieProgress(movie.id)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Capped at 50 entries. posterProgress below is derived only from this capped list.
     */
    val continueWatching = repo.continueWatching(50)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * An item outside the continue-watching list has no entry in this map.
     */
    val posterProgress = posterProgressFlow(continueWatching)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Episode being played, so the player can name it and save its resume point. */
    private val playingEpisode = MutableStateFlow<Episode?>(null)
    /** Seconds to resume from for a non-channel item. */
    private var startAt: Long = 0

    // ---- catch-up ---------------------------------------------------------
    /** Channels carrying archive days. */
    val replayChannels = combine(activeIds, kids) { ids, k -> ids to k }
        .flatMapLatest { (ids, k) -> repo.archiveChannels(ids, k) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** The channel whose archive is on screen; null is the list. */
    private val replayChannel = MutableStateFlow<ChannelItem?>(null)
    val replayPrograms = MutableStateFlow<List<ReplayProgram>>(emptyList())

    // ---- global search ----------------------------------------------------
    private val searchQuery = MutableStateFlow("")

    /** Everything that matches, across every source. */
    val searchResults = searchQuery.flatMapLatest { q -> repo.search(q) }
        .stateIn(viewModelScope, SharingStarted.Eagerly,
            SearchResults(emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), emptyList()))

    /** Picture-in-picture state. */
    val inPip = MutableStateFlow(false)

    /** Wall-clock millis at which sleep fires, or 0. */
    val sleepAt = MutableStateFlow(0L)
    private var sleepJob: Job? = null

    /** Something to go back to. */
    val hasPrevious = MutableStateFlow(false)
    /** Pending channel entry. */
    val channelEntry = MutableStateFlow<String?>(null)
    var liveOpen = false
        internal set
    private var entryJob: Job? = null

    /** Reminder keys, as a set for quick lookup. */
    val reminders = repo.reminderKeys.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    // ---- loading ----------------------------------------------------------
    private var loading = false
}
