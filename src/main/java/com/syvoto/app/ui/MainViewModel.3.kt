package com.syvoto.app.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.paging.PagingData
import com.syvoto.app.AndroidViewModel
import com.syvoto.app.Prefs
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.CloudDevice
import com.syvoto.app.data.Episode
import com.syvoto.app.data.GroupCount
import com.syvoto.app.data.GroupKey
import com.syvoto.app.data.MediaDetails
import com.syvoto.app.data.PlaylistEntity
import com.syvoto.app.data.ProfileEntity
import com.syvoto.app.data.ReplayProgram
import com.syvoto.app.data.Repository
import com.syvoto.app.data.WatchProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = Repository(app)
    private val prefs = Prefs(app)

    val playlists = repo.playlists.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val cloudDevice = MutableStateFlow<CloudDevice?>(null)
    val cloudBusy = MutableStateFlow(false)
    val cloudFailed = MutableStateFlow(false)

    // The active profile shapes what is visible; the lock unlocks only for a session.
    val profiles = repo.profiles().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val activeProfile = profiles
        .map { list -> list.firstOrNull { it.id == prefs.activeProfileId } ?: list.firstOrNull() ?: ProfileEntity(0, "Default", false) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, ProfileEntity(0, "Default", false))
    val kids = activeProfile.map { it.kids }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // The chosen playlist ids, saved as a comma-separated list.
    private val activeChoice = MutableStateFlow<Set<Long>>(
        prefs.getString("active_playlists", null).orEmpty().split(",").mapNotNull { it.toLongOrNull() }.toSet()
    )

    // The playlists lit in the top bar.
    val active: StateFlow<List<PlaylistEntity>> = combine(
        playlists, activeChoice,
    ) { all, on ->
        all.filter { it.id in on }.ifEmpty { all }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // The current playlist among the active ones.
    val current = active.map { a -> a.firstOrNull() ?: PlaylistEntity(0, "", "", "", false, 0L, null) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, PlaylistEntity(0, "", "", "", false, 0L, null))

    fun playlistOf(id: Long) = playlists.value.firstOrNull { it.id == id }

    /** A friendly label that only names the playlist when several are mixed. */
    fun groupLabel(key: GroupKey, mixed: Boolean): String =
        if (mixed) "${key.name} · ${playlistOf(key.playlistId)?.name.orEmpty()}" else key.name

    /** The source chosen for the open section; it is saved per section. */
    val source = MutableStateFlow(0L)
    private var sourceSection = "live"

    /**
     * A source that is 0 or not among the active playlists shows all of them, so a stale saved
     * source never empties the drawer.
     */
    private fun shownOf(on: List<PlaylistEntity>, s: Long): List<PlaylistEntity> =
        on.filter { it.id == s }.ifEmpty { on }

    val shown = combine(active, source) { on, s -> shownOf(on, s) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * True only when more than one playlist is shown, which makes groupLabel name the playlist.
     */
    val mixed = shown.map { it.size > 1 }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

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
    private fun addActive(ids: Collection<Long>) {
        if (ids.isEmpty()) return
        // Union with the current effective set, so nothing displayed is dropped.
        setActive(active.value.map { it.id }.toSet() + ids)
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

    val kind = MutableStateFlow<String?>(null)
    val groups: StateFlow<List<String>>
    val groupCounts: StateFlow<List<GroupCount>>
    val favoriteCount: StateFlow<Int>
    val recentCount: StateFlow<Int>
    val channels: StateFlow<List<ChannelItem>>
    val pagedChannels: Flow<PagingData<ChannelItem>>
    val guideChannels: Flow<PagingData<ChannelItem>>
    val guideGroups: StateFlow<List<GroupCount>>
    val guideUpdating = MutableStateFlow(false)
    val guideVersion = MutableStateFlow(0)
    val openSeries = MutableStateFlow<ChannelItem?>(null)
    val episodes = MutableStateFlow<List<Episode>>(emptyList())
    val seriesDetails = MutableStateFlow<MediaDetails?>(null)
    val seriesProgress: StateFlow<List<WatchProgress>>
    val openMovie = MutableStateFlow<ChannelItem?>(null)
    val movieDetails = MutableStateFlow<MediaDetails?>(null)
    val movieProgress: StateFlow<WatchProgress?>
    val continueWatching: StateFlow<List<WatchProgress>>
    val posterProgress: StateFlow<Map<String, Float>>
    val playingEpisode = MutableStateFlow<Episode?>(null)
    var startAt = 0L
        private set
    val replayChannels: StateFlow<List<ChannelItem>>
    val replayChannel = MutableStateFlow<ChannelItem?>(null)
    val replayPrograms = MutableStateFlow<List<ReplayProgram>>(emptyList())

    /**
     * Saved only under the Live TV key, whatever section is open.
     */
    fun sortLive(order: String) { sort.value = order; prefs.edit().putString("live_sort", order).apply() }

    /** The selected category; null shows all. */
    val group = MutableStateFlow<GroupKey?>(null)
    val query = MutableStateFlow("")
    val favOnly = MutableStateFlow(false)
    val recentOnly = MutableStateFlow(false)
    val sort = MutableStateFlow("number")
    private val unlocked = MutableStateFlow(false)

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

    val searchQuery = MutableStateFlow("")
    val searchResults: StateFlow<SearchResults>

    /** Plays a search result in the Live section. */
    fun playFromSearch(item: ChannelItem) { openSection("live"); play(item) }

    /** Switches the local profile and clears the session unlock. */
    fun selectProfile(id: Long) = viewModelScope.launch { repo.dao.setProfile(id); unlocked.value = false }
    fun addProfile(name: String, kids: Boolean) = viewModelScope.launch { repo.dao.insertProfile(ProfileEntity(name = name, kids = kids)) }

}
