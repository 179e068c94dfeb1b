package com.syvoto.app.ui

import android.app.Application
import com.syvoto.app.AndroidViewModel
import com.syvoto.app.AppSettings
import com.syvoto.app.Context
import com.syvoto.app.Prefs
import com.syvoto.app.data.CategoryFlag
import com.syvoto.app.data.PlaylistEntity
import com.syvoto.app.data.ProfileEntity
import com.syvoto.app.data.Repository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(ExperimentalCoroutinesApi::class)
class MainViewModel(app: Application) : AndroidViewModel(app) {
    internal val repo: Repository = (app as Context).repo
    private val prefs = Prefs(app)

    /** The playlist the category functions work on. */
    private val current: StateFlow<PlaylistEntity?> =
        active.map { it.firstOrNull() }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /** Set while an import runs; the auto refresh skips playlists meanwhile. */
    internal var importing = false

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
            active.first { it.isNotEmpty() }.forEach { p ->
                if (importing) return@forEach
                // A playlist with no stored refresh time reads as 0, so it always counts as stale.
                // The product is Long, so weekly is 7 × 86,400,000 = 604,800,000 ms with no Int
                // overflow.
                if (System.currentTimeMillis() - prefs.getLong("refreshed_" + p.id, 0L)
                    > days * 86_400_000L
                ) {
                    load(p.id, quiet = true)
                }
            }
        }
    }

    /** Write a backup to [uri]. Reports success or failure. */
    fun exportBackup(uri: File, onDone: (Boolean) -> Unit) {
        val ctx = getApplication<Context>()
        viewModelScope.launch {
            onDone(withContext(Dispatchers.IO) {
                // Any exception becomes false, including one thrown while opening or closing the
                // stream.
                runCatching {
                    uri.outputStream().use { com.syvoto.app.Backup.export(ctx, it) }
                    true
                }.getOrDefault(false)
            })
        }
    }

    /** Restore a backup from [uri] and reload the current playlist. Reports success or failure. */
    fun importBackup(uri: File, onDone: (Boolean) -> Unit) {
        val ctx = getApplication<Context>()
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                // Any exception becomes false, including one thrown while opening the file. True
                // only means the restore returned normally.
                runCatching {
                    uri.inputStream().use { com.syvoto.app.Backup.import(ctx, it) }
                    true
                }.getOrDefault(false)
            }
            // This reload runs whether or not the restore succeeded, and it runs before onDone is
            // called. Nothing happens if there is no current playlist.
            current.value?.let { load(it.id, false) }
            onDone(ok)
        }
    }
    /** Category names of a tab in the current playlist. */
    fun categories(kind: String): Flow<List<String>> =
        current.flatMapLatest { p -> p?.let { repo.categories(it.id, kind) } ?: flowOf(emptyList()) }

    /** Category names flagged [flag] for the current playlist. */
    fun flaggedCategories(kind: String, flag: String): Flow<List<String>> =
        current.flatMapLatest { p -> p?.let { repo.flaggedCategories(it.id, kind, flag) } ?: flowOf(emptyList()) }

    /** Display order of a tab's categories. */
    fun categoryOrder(kind: String): Flow<List<String>> =
        current.flatMapLatest { p ->
            p?.let { repo.categoryOrder(it.id, kind) } ?: flowOf(emptyList())
        }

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

}
