package com.syvoto.app.ui

import androidx.paging.cachedIn
import com.syvoto.app.AndroidViewModel
import com.syvoto.app.AppSettings
import com.syvoto.app.Context
import com.syvoto.app.Reminders
import com.syvoto.app.data.CategoryFlag
import com.syvoto.app.data.ChannelEntity
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.EpgEntity
import com.syvoto.app.data.GroupCount
import com.syvoto.app.data.Episode
import com.syvoto.app.data.GroupKey
import com.syvoto.app.data.MediaDetails
import com.syvoto.app.data.PlaylistEntity
import com.syvoto.app.data.ProfileEntity
import com.syvoto.app.data.ReplayProgram
import com.syvoto.app.data.Repository
import com.syvoto.app.data.UnknownDevice
import com.syvoto.app.data.WatchProgress
import com.syvoto.app.imageLoader
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

private val SEARCH_LIMIT = 30

internal val MAX_DIGITS = 5

internal val DIGIT_WAIT_MS = 2000L

private val MIN_SAVED_MS = 15000L

private val FINISHED_AT = 0.95

private val DAY_MS = 24 * 60 * 60 * 1000L

/**
 * Kids hide locked groups; otherwise the same list instance is returned unfiltered.
 */
internal fun forProfile(list: List<GroupCount>, kids: Boolean): List<GroupCount> =
    if (kids) list.filterNot { it.locked } else list

@OptIn(ExperimentalCoroutinesApi::class, FlowPreview::class)
class MainViewModel(app: Context) : AndroidViewModel(app) {
    /**
     * Reminders reads the repository through this shared field, so it is set as soon as the
     * repository exists, before init runs.
     */
    internal val repo = Repository(app).also { Reminders.repo = it }
    private val prefs = app.getSharedPreferences("syvoto", Context.MODE_PRIVATE)

    val playlists = repo.playlists.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ---- global -----------------------------------------------------------
    // Cloud account state: the device, whether a sync is running and whether
    // the last one failed.
    val cloudDevice = MutableStateFlow(repo.cloud.device())
    val cloudBusy = MutableStateFlow(false)
    val cloudFailed = MutableStateFlow(false)

    init {
        viewModelScope.launch { repo.restoreReminders() }
        viewModelScope.launch { repo.sealStoredLogins() }
        // A cloud sync runs at start only once the welcome step has been done.
        if (AppSettings.welcomed(app)) syncCloud()
    }

    // Profiles and the active one; kids follows the active profile.
    val profiles = repo.dao.profiles().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeProfile = repo.dao.activeProfile()
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * Eager, so channel, archive and filter queries see the kid flag without waiting for a
     * collector.
     */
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
    /** The selected category; null shows all. */
    val group = MutableStateFlow<GroupKey?>(null)
    val query = MutableStateFlow("")
    val searchQuery = MutableStateFlow("")
    val favOnly = MutableStateFlow(false)
    val recentOnly = MutableStateFlow(false)
    val sort = MutableStateFlow("number")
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
    // The selected playlist among the active ones, else the first of them.
    val current = combine(active, selectedId, ::currentPlaylist)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // ---- Live TV browser --------------------------------------------------
    private var sourceSection = "live"
    // Source filter over the active playlists: a playlist id, or 0 for all of them.
    val source = MutableStateFlow(0L)
    val shown: StateFlow<List<PlaylistEntity>> = combine(active, source, ShownOfReference(this))
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * distinctUntilChanged keeps the queries from restarting when the shown list is re-emitted
     * with the same ids.
     */
    internal val shownIds = shown.map { list -> list.map { it.id } }.distinctUntilChanged()

    // More than one playlist is shown.
    val mixed = shown.map { list -> list.size > 1 }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    /** Which section is open. */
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
    /** Counts per group; a kids profile never sees locked ones. */
    val groupCounts = section.transformLatest { groupCountsOf(this@MainViewModel, it) }
        .combine(kids, GroupCountsForProfile)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** Favourite count across the shown sources. */
    val favoriteCount = section.transformLatest { favoriteCountOf(this@MainViewModel, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)
    /** Count of recently watched channels across the shown sources. */
    val recentCount = section.transformLatest { recentCountFlatMap(this@MainViewModel, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, 0)

    /** Everything that defines the visible section. */
    // Query changes are debounced by 200 ms so each keystroke does not restart the channel
    // query.
    private val filter = combine(shownIds, kind, group, query.debounce(200),
        combine(favOnly, recentOnly, sort, unlocked, FilterViewFunction)) { ids, k, g, q, v ->
        com.syvoto.app.ui.filter(ids, k, g, q, v)
    }

    /** Playback channel list. */
    val channels = filter.transformLatest { channelsFlatMap(this@MainViewModel, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Paged channel list. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val pagedChannels = filter.transformLatest { pagedChannelsFlatMap(this@MainViewModel, it) }
        .cachedIn(viewModelScope)

    internal fun pagedChannels(f: Filter) = PagedChannelsPagingFactory(this, f).invoke()

    // ---- guide ------------------------------------------------------------
    val guideChannels = filter.transformLatest { guideChannelsFlatMap(this@MainViewModel, it) }
        .cachedIn(viewModelScope)

    internal fun guideChannels(f: Filter, now: Long) = GuideChannelsPagingFactory(this, f, now).invoke()

    /**
     * The guide always counts live groups with guide data.
     */
    val guideGroups = section.transformLatest { guideGroupsFlatMap(this@MainViewModel, it) }
        .combine(kids, GuideGroupsForProfile)
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val guideUpdating = MutableStateFlow(false)
    val guideVersion = MutableStateFlow(0)

    // ---- series details ---------------------------------------------------
    /** The series whose episodes are open, if any. */
    val openSeries = MutableStateFlow<ChannelItem?>(null)
    val episodes = MutableStateFlow<List<Episode>?>(null)
    val seriesDetails = MutableStateFlow<MediaDetails?>(null)
    /**
     * flatMapLatest drops the previous series' progress as soon as another one is opened. Closing
     * the series (null) yields an empty list.
     */
    val seriesProgress = openSeries.transformLatest { seriesProgressFlatMap(this@MainViewModel, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ----- Movies -----
    /** The on-demand item whose detail page is open, if any. */
    val openMovie = MutableStateFlow<ChannelItem?>(null)
    val movieDetails = MutableStateFlow<MediaDetails?>(null)
    /**
     * Null while no movie is open, which is also the seed value.
     */
    val movieProgress = openMovie.transformLatest { progressOf(this@MainViewModel, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * With no active playlists an empty list is emitted without querying. Unfinished titles come
     * newest first, one per series.
     */
    internal val continueWatching = activeIds.flatMapLatest { ids ->
        if (ids.isEmpty()) flowOf(emptyList())
        else repo.dao.continueWatching(ids, false)
    }.map { list -> list.distinctBy { it.seriesUrl ?: it.url } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Watched fraction per poster key.
    val posterProgress: StateFlow<Map<String, Float>> =
        PosterProgressFlow(activeIds.transformLatest { allProgressOf(this@MainViewModel, it) })
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    // Episode currently playing, or null.
    /** Episode being played, so the player can name it and save its resume point. */
    val playingEpisode = MutableStateFlow<Episode?>(null)
    /** Milliseconds to resume from for a non-channel item. */
    var startAt = 0L
        private set

    // ----- Replay / catch-up -----
    /** Channels carrying archive days. */
    internal val replayChannels = activeIds.flatMapLatest { ids ->
        if (ids.isEmpty()) flowOf(emptyList())
        else repo.dao.replayChannels(ids, false)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** The channel being replayed and its programs (null while loading). */
    val replayChannel = MutableStateFlow<ChannelItem?>(null)
    val replayPrograms = MutableStateFlow<List<ReplayProgram>?>(null)

    // ---- global search ----------------------------------------------------
    // Global search: live channels, movies and series, up to 30 each.
    val searchResults = combine(searchQuery.debounce(300), activeIds, SearchQueryTransform()::transform)
        .mapLatest { (text, ids) ->
            if (text.length < 2 || ids.isEmpty()) null
            else SearchResults(
                repo.dao.search(ids, "live", text, false, SEARCH_LIMIT),
                repo.dao.search(ids, "movie", text, false, SEARCH_LIMIT),
                repo.dao.search(ids, "series", text, false, SEARCH_LIMIT),
            )
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    /** Picture-in-picture state. */
    val inPip = MutableStateFlow(false)

    // Sleep timer end time, or null.
    val sleepAt = MutableStateFlow<Long?>(null)
    private var sleepJob: Job? = null

    /** Something to go back to. */
    val hasPrevious = MutableStateFlow(false)

    // Digit entry as zapping
    /** Channel-number buffer for direct entry (e.g. "24" typed quickly). */
    val channelEntry = MutableStateFlow("")

    /** Whether the live section is open (gate for digit entry). */
    var liveOpen = false
        internal set

    private var entryJob: Job? = null

    /** Reminder keys, as a set for quick lookup. */
    val reminders: StateFlow<Set<String>> =
        ReminderKeysFlow(activeIds.transformLatest { remindersOf(this@MainViewModel, it) })
            .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    val status = MutableStateFlow(0)
    val progress = MutableStateFlow(0)
    val error = MutableStateFlow<String?>(null)
    /** Channel currently playing. */
    val playing = MutableStateFlow<ChannelItem?>(null)
    val epg = MutableStateFlow<List<EpgEntity>>(emptyList())

    /** Set while an import runs; the auto refresh skips playlists meanwhile. */
    var importing = false
        internal set

    // ---- loading ----------------------------------------------------------
    private var loading = false

    fun playlistOf(id: Long) = playlists.value.firstOrNull { it.id == id }

    /** A friendly label that only names the playlist when several are mixed. */
    fun groupLabel(key: GroupKey, mixed: Boolean): String =
        if (mixed) "${key.name} · ${playlistOf(key.playlistId)?.name.orEmpty()}" else key.name

    /**
     * A source that is 0 or not among the active playlists shows all of them, so a stale saved
     * source never empties the drawer.
     */
    internal fun shownOf(on: List<PlaylistEntity>, s: Long): List<PlaylistEntity> =
        on.filter { it.id == s }.ifEmpty { on }

    private fun setActive(ids: Set<Long>) {
        activeChoice.value = ids
        // The text saved here is the form parsed back when activeChoice is first read; an empty
        // set saves an empty string.
        prefs.edit().putString("active_playlists", ids.joinToString(",")).apply()
    }

    /** Adds or removes one playlist in the displayed set (cannot drop the last). */
    fun toggleActive(id: Long) {
        // Built from the effective set, not the saved choice, so when the choice is empty or stale
        // and every playlist shows, toggling one starts from all of them. Removing a playlist from
        // that fallback view saves all the others.
        val ids = active.value.map { it.id }.toMutableSet()
        if (id in ids) {
            // Keep at least one playlist displayed.
            if (ids.size == 1) return
            ids.remove(id)
            setActive(ids)
        } else {
            // A newly added playlist also becomes the selection.
            setActive(ids + id)
            select(id)
        }
    }

    /** Adds playlists to the displayed set without removing any. */
    internal fun addActive(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        // Union with the stored choice, else the current effective set, so nothing displayed is
        // dropped (the flows may not have loaded yet).
        setActive((activeChoice.value ?: active.value.map { it.id }.toSet()) + ids)
    }

    /** Chooses which playlist a single-source section drawer shows. */
    fun chooseSource(id: Long) {
        source.value = id
        // Saved under the section last opened, so each section keeps its own source.
        prefs.edit().putLong("source_$sourceSection", id).apply()
        showAll()
    }

    /** Loads the saved source for a section and points the drawer at it. */
    private fun loadSource(section: String) {
        // Must run before kind changes, because chooseSource saves under sourceSection.
        sourceSection = section
        // 0 means no source was saved, and every active playlist is shown.
        source.value = prefs.getLong("source_$section", 0L)
    }

    /** Opens any drawer on the remembered source for its section. */
    fun openSection(k: String) {
        loadSource(k)
        kind.value = k
        group.value = null
        query.value = ""
        // Restore Live TV's saved order; other sections sort by number.
        sort.value = if (k == "live") prefs.getString("live_sort", null) ?: "number" else "number"
        // Leaving or reopening a section relocks protected content.
        unlocked.value = false
        showAll()
    }

    /**
     * Saved only under the Live TV key, whatever section is open.
     */
    fun sortLive(order: String) { sort.value = order; prefs.edit().putString("live_sort", order).apply() }

    /** Clears the category and the favorites and recents filters. */
    fun showAll() { group.value = null; favOnly.value = false; recentOnly.value = false }
    /** Shows favorites across the whole playlist, discarding any prior category. */
    fun showFavorites() { showAll(); favOnly.value = true }
    /** Shows recents across the whole playlist, discarding any prior category. */
    fun showRecent() { showAll(); recentOnly.value = true }
    /** Shows one provider category, discarding favorites or recents. */
    fun showGroup(key: GroupKey) { showAll(); group.value = key }
    /** Unlocks protected content for this session unless a kids profile is active. */
    fun unlock() { if (!kids.value) unlocked.value = true }

    /** Plays a search result in the Live section. */
    fun playFromSearch(item: ChannelItem) { openSection("live"); play(item) }

    /** Switches the local profile and clears the session unlock. */
    fun selectProfile(id: Long) = viewModelScope.launch { repo.dao.setProfile(id); unlocked.value = false }
    fun addProfile(name: String, kids: Boolean) = viewModelScope.launch { repo.dao.insertProfile(ProfileEntity(name = name, kids = kids)) }

    /** Save changes to a profile. */
    fun updateProfile(p: ProfileEntity) = viewModelScope.launch { repo.dao.updateProfile(p) }

    /** Remove a profile. */
    fun deleteProfile(id: Long) = viewModelScope.launch {
        repo.deleteProfile(id)
    }

    /**
     * Refresh every active playlist whose last refresh is older than the configured
     * interval (daily or weekly). Playlists are skipped while an import is running.
     */
    fun autoRefresh() {
        val ctx = getApplication<Context>()
        // Any other setting value ends the call here, so nothing is refreshed or launched.
        val days = when (AppSettings.get(ctx, "auto_refresh", "daily")) {
            "daily" -> 1
            "weekly" -> 7
            else -> return
        }
        viewModelScope.launch {
            // This suspends until the active list is first non-empty, then walks only that
            // snapshot. Playlists activated later wait for the next call.
            active.first(::autoRefreshCheck).forEach { p ->
                if (importing) return@forEach
                // Waits for a running load (the cloud sync's), so a playlist it has just reloaded
                // reads as fresh below.
                while (loading) delay(100)
                // A playlist with no stored refresh time reads as 0, so it always counts as stale.
                // The product is Long, so weekly is 7 × 86,400,000 = 604,800,000 ms with no Int
                // overflow.
                if (System.currentTimeMillis() - prefs.getLong("refreshed_" + p.id, 0L)
                    > days * DAY_MS
                ) {
                    load(p.id, quiet = true)
                }
            }
        }
    }

    /** Write a backup to [uri]. Reports success or failure. */
    fun exportBackup(uri: File, onDone: (Boolean) -> Unit) {
        val ctx = getApplication<Context>()
        viewModelScope.launch { runExportBackup(onDone, this@MainViewModel, ctx, uri) }
    }

    /** Restore a backup from [uri], then load the playlists it added. Reports success or failure. */
    fun importBackup(uri: File, onDone: (Boolean) -> Unit) {
        val ctx = getApplication<Context>()
        viewModelScope.launch { ImportBackupTask(ctx, uri, onDone, this@MainViewModel).run() }
    }

    /** Category names of a tab in the current playlist. */
    fun categories(kind: String): Flow<List<String>> =
        current.transformLatest { p -> categoriesFlow(this@MainViewModel, kind, this, p) }

    /** Category names flagged [flag] for the current playlist. */
    fun flaggedCategories(kind: String, flag: String): Flow<List<String>> =
        current.transformLatest { p -> flaggedCategories(this@MainViewModel, p, kind, flag) }

    /** Display order of a tab's categories. */
    fun categoryOrder(kind: String): Flow<List<String>> =
        current.transformLatest { p -> categoryOrderFlow(this@MainViewModel, kind, this, p) }

    /** Move a category by [by] slots in the display order. */
    fun moveCategory(kind: String, name: String, by: Int) {
        // With no current playlist this is a no-op. The id is read now, so switching playlists
        // before the coroutine runs still changes the original one.
        val p = current.value ?: return
        viewModelScope.launch {
            repo.moveCategory(p.id, kind, name, by)
        }
    }

    /** Drop the saved category order for a tab. */
    fun resetCategoryOrder(kind: String) {
        // The id is taken before launching, as in moveCategory, so the reset hits the playlist
        // current at call time.
        val p = current.value ?: return
        viewModelScope.launch {
            repo.dao.resetCategoryOrder(p.id, kind)
        }
    }

    /**
     * Sets the flag when on is true and clears it when false. Does nothing without a current
     * playlist.
     */
    fun setCategoryFlag(kind: String, name: String, flag: String, on: Boolean) {
        val p = current.value ?: return
        viewModelScope.launch {
            repo.setCategoryFlag(CategoryFlag(p.id, kind, name, flag), on)
        }
    }

    /** Wipe recents and saved playback progress for a tab. */
    fun clearHistory(kind: String) = viewModelScope.launch {
        // These calls are keyed only by kind, not by playlist, so this clears history for every
        // playlist.
        repo.dao.clearRecents(kind)
        repo.dao.clearProgress(kind)
    }

    fun openReplay(item: ChannelItem) {
        val p = playlistOf(item.channel.playlistId) ?: return
        // Programs reset to null so the screen shows loading instead of the previous channel's
        // list.
        replayChannel.value = item; replayPrograms.value = null
        viewModelScope.launch {
            try { replayPrograms.value = repo.replayPrograms(p, item.channel) }
            catch (e: Exception) { error.value = e.message ?: e.javaClass.simpleName; replayPrograms.value = emptyList() }
        }
    }
    fun closeReplay() { replayChannel.value = null }
    /** Whether the current playlist's subscription has expired. */
    fun subscriptionExpired(): Boolean {
        // An expiry of 0 means no expiry; a missing playlist or expiry counts as not expired.
        val e = current.value?.expiresAt ?: return false; return e != 0L && e <= System.currentTimeMillis()
    }
    /**
     * Cache clearing runs on the IO dispatcher because clearing the disk cache touches files.
     */
    fun clearCache(): Job = viewModelScope.launch(Dispatchers.IO) {
        val loader = getApplication<Context>().imageLoader
        loader.memoryCache?.clear(); loader.diskCache?.clear()
    }

    /** Starts a sleep timer of [minutes]; 0 cancels it. */
    fun setSleepTimer(minutes: Int) {
        // Any running timer is cancelled and its deadline cleared first, so only one timer is ever
        // pending.
        sleepJob?.cancel()
        sleepAt.value = null
        if (minutes == 0) return
        // The Long literal makes this Long arithmetic; e.g. 90 minutes gives 5,400,000 ms without
        // Int overflow.
        val delayMs = minutes * 60_000L
        sleepAt.value = System.currentTimeMillis() + delayMs
        sleepJob = viewModelScope.launch { SleepTimerTask(this@MainViewModel, delayMs).run() }
    }

    // ── Features: zapping + reminders ────────────────────────────────────────────────────────────

    // Preference keys are scoped by profile id and playlist id.
    private fun lastKey(pid: Long): String = "last_channel_${activeProfile.value?.id}_$pid"

    private fun previousKey(pid: Long): String = "previous_channel_${activeProfile.value?.id}_$pid"

    private fun lastLiveKey(): String = "last_live_playlist_${activeProfile.value?.id}"

    private fun rememberChannel(c: ChannelEntity) {
        // The playlist is recorded on every play, even when the URL is unchanged, so openLive
        // resumes in the playlist used most recently.
        prefs.edit().putLong(lastLiveKey(), c.playlistId).apply()
        val last = prefs.getString(lastKey(c.playlistId), null)
        // Replaying the channel already stored as last keeps the stored previous channel, so
        // zapping back and forth between two channels still works.
        if (last == c.url) return
        // The old last URL becomes the previous one; when there was none, a null previous is
        // written.
        prefs.edit().putString(lastKey(c.playlistId), c.url).putString(previousKey(c.playlistId), last).apply()
        hasPrevious.value = last != null
    }

    /** Opens the live section and resumes the last channel of the last used playlist. */
    fun openLive() {
        openSection("live")
        val on = shownOf(active.value, source.value)
        val last = prefs.getLong(lastLiveKey(), -1L)
        // Falls back to the first shown playlist when the remembered one is gone or hidden; with
        // nothing shown, nothing is resumed.
        val p = on.firstOrNull { it.id == last } ?: on.firstOrNull() ?: return
        val pid = p.id
        hasPrevious.value = prefs.getString(previousKey(pid), null) != null
        val url = prefs.getString(lastKey(pid), null) ?: return
        viewModelScope.launch {
            // The lookup passes the unlock state, so a remembered channel that is now locked or
            // hidden is skipped instead of played.
            repo.dao.visibleChannel(pid, url, unlocked.value)?.let { play(it) }
        }
    }

    fun playPrevious() {
        // Uses the playlist of the playing channel and falls back to the current playlist when
        // nothing plays.
        val pid = playing.value?.channel?.playlistId ?: current.value?.id ?: return
        val url = prefs.getString(previousKey(pid), null) ?: return
        viewModelScope.launch {
            repo.dao.visibleChannel(pid, url, unlocked.value)?.let { play(it) }
        }
    }

    /** Appends [digit] to the channel-number buffer; returns false when live TV isn't shown. */
    fun enterDigit(digit: Int): Boolean {
        // Digits are accepted while the live section is open or while a live channel plays over
        // another section.
        if (!liveOpen && playing.value?.channel?.kind != "live") return false
        entryJob?.cancel()
        // Anything past the leading digits, such as a non-digit marker, is dropped before the new
        // digit is appended; e.g. "2" then 4 gives "24".
        val text = channelEntry.value.takeWhile { it.isDigit() } + digit
        channelEntry.value = text
        entryJob = viewModelScope.launch { enterDigitDelay(this@MainViewModel, text) }
        return true
    }

    fun toggleReminder(item: ChannelItem, e: EpgEntity): Job = viewModelScope.launch {
        repo.toggleReminder(item.channel, e)
    }

    fun openFromReminder(url: String, playlistId: Long) {
        viewModelScope.launch {
            val item = repo.dao.visibleChannel(playlistId, url, false) ?: return@launch
            // The reminder's playlist is added to the active lists first, so the channel can be
            // shown in its section.
            if (active.value.none { it.id == playlistId }) addActive(listOf(playlistId))
            openSection("live")
            play(item)
        }
    }

    /**
     * Deschide ghidul în secțiunea live; EPG-ul se reîncarcă doar dacă vreo
     * listă afișată îl are vechi.
     */
    fun openGuide() {
        openSection("live")
        loadSource("guide")
        if (shownOf(active.value, source.value).any { repo.guideIsOld(it.id) }) {
            refreshGuide()
        }
    }

    /** Reîncarcă ghidul listelor afișate, una câte una. Dacă vreuna aduce date
     *  noi, crește versiunea, iar ghidul se redesenează. */
    fun refreshGuide() {
        val ids = shownOf(active.value, source.value).map { it.id }
        // Skips when nothing is shown, a refresh is already running, or status is not 0, so two
        // refreshes never overlap.
        if (ids.isEmpty() || guideUpdating.value || status.value != 0) return
        viewModelScope.launch {
            guideUpdating.value = true
            var fresh = false
            for (id in ids) if (repo.refreshGuide(id)) fresh = true
            // The version only changes when at least one list brought new data, so the guide is
            // redrawn only then.
            if (fresh) guideVersion.value++
            guideUpdating.value = false
        }
    }

    /** Programele unui canal într-un interval, citite direct din bază; fără cheie EPG nu e nimic de căutat. */
    suspend fun guidePrograms(
        playlistId: Long,
        key: String?,
        from: Long,
        to: Long,
    ): List<EpgEntity> {
        if (key.isNullOrBlank()) return emptyList()
        return repo.dao.guidePrograms(playlistId, key, from, to)
    }

    /**
     * De la un program din ghid: caută în arhiva canalului programul cu începutul
     * cel mai apropiat și îl redă dacă diferența e sub 5 minute; altfel deschide
     * arhiva canalului.
     */
    fun replayFromGuide(item: ChannelItem, e: EpgEntity) {
        val entity = playlistOf(item.channel.playlistId) ?: return
        viewModelScope.launch {
            // A failed archive lookup counts as an empty archive, so the user lands in the archive
            // view instead of seeing an error.
            val programs = runCatching { repo.replayPrograms(entity, item.channel) }
                .getOrElse { emptyList() }
            // The archive entry whose start is nearest the guide entry's start wins; it is used
            // only if that gap is under 300 000 ms, i.e. 5 minutes, so a program starting 4
            // minutes off still plays directly.
            val match = programs.minByOrNull { abs(it.start - e.start) }
                ?.takeIf { abs(it.start - e.start) < 300_000L }
            if (match != null) playReplay(item, match) else openReplay(item)
        }
    }

    /** Redă un program din arhivă ca o copie a canalului, cu titlul și adresa programului. */
    fun playReplay(channel: ChannelItem, program: ReplayProgram) {
        play(
            ChannelItem(
                channel.channel.copy(
                    id = 0,
                    name = "${channel.channel.name} – ${program.title}",
                    url = program.url,
                    tvgId = null,
                ),
                false,
            ),
        )
    }

    /** Deschide seria imediat; detaliile și episoadele vin pe fundal, iar la
     *  eroare se afișează mesajul și lista de episoade rămâne goală. */
    fun openSeries(item: ChannelItem): Job {
        // Without a known playlist an already-completed Job is returned, so callers can still join
        // or cancel it.
        val entity = playlistOf(item.channel.playlistId) ?: return Job().apply { complete() }
        openSeries.value = item
        // Null means still loading; clearing both here stops the previous series' data showing
        // while the new one loads.
        episodes.value = null
        seriesDetails.value = null
        return viewModelScope.launch {
            repo.markViewed(item.channel.url)
            try {
                val sd = repo.seriesInfo(entity, item.channel.url)
                seriesDetails.value = sd.details
                episodes.value = sd.episodes
            } catch (e: Exception) {
                error.value = e.message ?: e.javaClass.simpleName
                // An empty list, unlike null, tells the screen that loading has finished.
                episodes.value = emptyList()
            }
        }
    }

    fun closeSeries() { openSeries.value = null }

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
        val finished = position >= duration * FINISHED_AT
        // Unfinished titles under 15 seconds in are not recorded, so brief sampling never creates
        // a Continue Watching entry.
        if (!finished && position < MIN_SAVED_MS) return // barely started
        // The series is taken from the open series, so an episode only gets a series URL and
        // up-next entry while its series is open.
        val series = if (episode != null) openSeries.value?.channel else null
        val next = if (finished) nextEpisode(episode) else null
        // The timestamp is taken at call time rather than when the coroutine runs.
        val updatedAt = System.currentTimeMillis()
        viewModelScope.launch {
            SaveProgressTask(this@MainViewModel, next, ch, episode, series, position, duration, finished, updatedAt).run()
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

    /** Saves the playlist; when the repository returns true, reloads it once no load is running. */
    fun updatePlaylist(p: PlaylistEntity) = viewModelScope.launch {
        if (repo.updatePlaylist(p)) { while (loading) delay(100); load(p.id, false) }
    }

    /** Deletes the playlist and clears the error. */
    fun deletePlaylist(id: Long) = viewModelScope.launch {
        repo.deletePlaylist(id); error.value = null
    }

    /** True if the repository marks this playlist as coming from the cloud. */
    fun isFromCloud(id: Long): Boolean = repo.isFromCloud(id)

    /** Pulls the playlists from the cloud (retrying once on an unknown device)
     *  and quietly reloads each one that came back. */
    fun syncCloud() {
        // The busy flag is set before launching, so a second call made before the coroutine starts
        // is still rejected.
        if (cloudBusy.value) return
        cloudBusy.value = true
        viewModelScope.launch {
            // Read from the database, not from the flows, which may not have loaded yet at start.
            val before = repo.dao.allPlaylists().map { it.id }.toSet()   // ids known before the sync
            val ids = try {
                // Only one retry is made, and only on UnknownDevice; a second failure reaches the
                // outer catch and leaves ids null.
                try { repo.syncCloud() } catch (_: UnknownDevice) { repo.syncCloud() }
            } catch (e: Exception) {
                // Rethrowing keeps coroutine cancellation working, because the catch on Exception
                // above would otherwise swallow it and the sync would be treated as failed.
                if (e is CancellationException) throw e
                null
            }
            cloudDevice.value = repo.cloud.device()
            cloudFailed.value = ids == null
            // The busy flag clears before the reloads, so the quiet reloads below run after the
            // sync is reported done.
            cloudBusy.value = false
            ids?.filter { it !in before }?.let { addActive(it) }   // new ones → active too
            // Reloads run one at a time, each waiting until no load is running.
            ids?.forEach { id -> while (loading) delay(100); load(id, quiet = true) }
        }
    }

    /** Requests a new cloud key and updates the cloud device. */
    fun newCloudKey() = viewModelScope.launch {
        // Any failure gives null, so the current device is kept and the failure is flagged.
        val dev = runCatching { withContext(Dispatchers.IO) { CloudKeyFetch(this@MainViewModel).run() } }.getOrNull()
        cloudFailed.value = dev == null
        cloudDevice.value = dev ?: repo.cloud.device()
    }

    fun refresh(id: Long? = current.value?.id) {
        if (id != null && !loading) viewModelScope.launch { load(id, false) }
    }

    /** Refreshes every playlist in the active list. */
    fun refreshActive() {
        if (loading) return
        // The ids are captured now, so later changes to the active list don't affect this refresh.
        val ids = active.value.map { it.id }
        viewModelScope.launch { RefreshActiveTask(this@MainViewModel, ids).run() }
    }

    /**
     * Refreshes playlist [id]. Failures are shown in [error] unless [quiet]; the refresh
     * time is stored only when nothing failed.
     */
    internal suspend fun load(id: Long, quiet: Boolean) {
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
        viewModelScope.launch { PlayTask(this@MainViewModel, item).run() }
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

    data class Filter(
        val ids: List<Long>,
        val kind: String,
        val group: GroupKey?,
        val query: String,
        val view: View,
    )

    data class Section(
        val ids: List<Long>,
        val kind: String,
        val unlocked: Boolean,
    )

    data class View(
        val fav: Boolean,
        val recent: Boolean,
        val sort: String,
        val unlocked: Boolean,
    )

    companion object {
        private const val KEY_SELECTED = "selected"
        /** Prepended to channel.url for series. */
        const val SERIES_PREFIX = "series://"
        /** Channels.kind value of live channels. */
        const val KIND_LIVE = "live"
    }
}
