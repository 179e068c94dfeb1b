package com.syvoto.app.ui

import android.app.Application
import androidx.lifecycle.viewModelScope
import com.syvoto.app.AndroidViewModel
import com.syvoto.app.Prefs
import com.syvoto.app.data.ChannelEntity
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.EpgEntity
import com.syvoto.app.data.ReplayProgram
import com.syvoto.app.data.Repository
import com.syvoto.app.getImageLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repo = Repository(application)
    private val prefs: Prefs = application.getSharedPreferences("settings", 0)
    /** The active profile; [unlocked] tells whether its locked content is shown. */
    val activeProfile = repo.activeProfile.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    private val unlocked = MutableStateFlow(false)
    val active = activeProfile.flatMapLatest { p -> if (p == null) flowOf(emptyList()) else repo.activePlaylistsFor(p.id) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /** The current playlist (null when there is none). */
    val current = active.map { it.firstOrNull() }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val source = MutableStateFlow(0L)
    /** Which section is open. */
    val kind = MutableStateFlow("live")
    /** The channel being replayed and its programs (null while loading). */
    val replayChannel = MutableStateFlow<ChannelItem?>(null)
    val replayPrograms = MutableStateFlow<List<ReplayProgram>?>(null)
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
        val loader = getImageLoader(getApplication())
        loader.memoryCache?.clear(); loader.diskCache?.clear()
    }

    /** Whether the app is in picture-in-picture mode. */
    val inPip = MutableStateFlow(false)

    /** Epoch-ms at which the sleep timer fires; null = disabled. */
    val sleepAt = MutableStateFlow<Long?>(null)
    private var sleepJob: kotlinx.coroutines.Job? = null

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
        sleepJob = viewModelScope.launch {
            delay(delayMs)
            sleepAt.value = null
            // Stopping playback is done by clearing the playing item.
            playing.value = null
        }
    }

    // ── Features: zapping + reminders ────────────────────────────────────────────────────────────

    /** Whether there is a "previous channel" to return to. */
    val hasPrevious = MutableStateFlow(false)

    /** Channel-number buffer for direct entry (e.g. "24" typed quickly). */
    val channelEntry = MutableStateFlow("")

    /** Whether the live section is open (gate for digit entry). */
    var liveOpen: Boolean = false

    private var entryJob: Job? = null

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
        entryJob = viewModelScope.launch {
            // Clear the typed number after a short pause.
            delay(2_000L)
            // Clears only if no later digit changed the buffer; a newer entry cancels this job
            // anyway, and the check keeps an unrelated value from being wiped.
            if (channelEntry.value == text) channelEntry.value = ""
        }
        return true
    }

    /** Reminders reactive set. */
    val reminders: StateFlow<Set<String>> =
        repo.reminderKeys.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    fun toggleReminder(item: ChannelItem, e: EpgEntity): Job = viewModelScope.launch {
        repo.toggleReminder(item.channel, e)
    }

    val error = MutableStateFlow<String?>(null)
    private val playing = MutableStateFlow<ChannelItem?>(null)

}
