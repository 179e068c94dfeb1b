package com.syvoto.app.ui

import com.syvoto.app.AndroidViewModel
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.EpgEntity
import com.syvoto.app.data.Episode
import com.syvoto.app.data.MediaDetails
import com.syvoto.app.data.PlaylistEntity
import com.syvoto.app.data.ReplayProgram
import com.syvoto.app.data.Repository
import kotlin.math.abs
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class MainViewModel : AndroidViewModel() {
    internal lateinit var repo: Repository

    private lateinit var active: StateFlow<List<PlaylistEntity>>
    private lateinit var source: MutableStateFlow<Long>
    private lateinit var guideUpdating: MutableStateFlow<Boolean>
    private lateinit var guideVersion: MutableStateFlow<Int>
    private lateinit var openSeries: MutableStateFlow<ChannelItem?>
    private lateinit var episodes: MutableStateFlow<List<Episode>?>
    private lateinit var seriesDetails: MutableStateFlow<MediaDetails?>
    private lateinit var replayPrograms: MutableStateFlow<List<ReplayProgram>?>
    private lateinit var status: MutableStateFlow<Int>
    private lateinit var error: MutableStateFlow<String?>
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
                    epgId = null,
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
}
