package com.syvoto.app.ui

import android.app.Application
import com.syvoto.app.AndroidViewModel
import com.syvoto.app.data.CloudDevice
import com.syvoto.app.data.PlaylistEntity
import com.syvoto.app.data.Repository
import com.syvoto.app.data.UnknownDevice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = Repository(app)
    val cloudDevice = MutableStateFlow<CloudDevice?>(null)
    val cloudBusy = MutableStateFlow(false)
    private val playlists: StateFlow<List<PlaylistEntity>> =
        repo.playlists.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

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
        // Taken before launching, so playlists that arrive during the sync still count as new.
        val before = playlists.value.map { it.id }.toSet()   // ids known before the sync
        viewModelScope.launch {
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
        val dev = runCatching { withContext(Dispatchers.IO) { loadCloudDevice(repo) } }.getOrNull()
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
        viewModelScope.launch { refreshIds(ids) }
    }

}
