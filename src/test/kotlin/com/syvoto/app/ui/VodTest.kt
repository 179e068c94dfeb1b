/*
 * Covers the video-on-demand side of MainViewModel against the StandIns Xtream source. It checks
 * the paged movie and series catalog, movie details and the poster progress ring, series episodes
 * with next-episode logic, continue watching, and the thresholds for saving progress. The catalog
 * is read through presented, which turns pagedChannels into lists a test can await. A test that
 * calls openSection, showGroup, sort or query then waits for the list to settle.
 */
package com.syvoto.app.ui

import com.syvoto.app.StandIns
import com.syvoto.app.addLoaded
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.data.MediaDetails
import com.syvoto.app.newApp
import com.syvoto.app.presented
import com.syvoto.app.waitUntil
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

internal fun List<ChannelItem>.names() = map { it.channel.name }

class VodTest {
    private fun loaded() = newApp().second.also { it.addLoaded(StandIns.xtream()) }
    /** Opens [kind] and returns its catalog as the screen pages it, once it shows [n] titles. */
    private fun MainViewModel.grid(kind: String, n: Int) = openSection(kind).let { presented(pagedChannels).await { it.size == n } }

    @Test
    fun `the catalog pages movies and series by group, search, sort and favourites`() {
        val vm = loaded()
        // grid is made once and keeps following pagedChannels as the section, group, sort and
        // query change.
        val grid = vm.presented(vm.pagedChannels)
        fun shows(vararg names: String) = grid.await { it.names() == names.toList() }
        vm.openSection("series")
        shows("Office Plants", "Rivers of Stone")
        vm.openSection("movie")
        // The five movies split into Action with two and Drama with three.
        waitUntil { vm.groupCounts.value.map { it.name to it.count } == listOf("Action" to 2, "Drama" to 3) }
        grid.await { it.size == 5 }
        // Index 1 is Drama, so its three titles show.
        vm.showGroup(vm.groupCounts.value[1].key!!)
        shows("Quiet Hours", "The Long Field", "Paper Moons")
        // Sorting by rating reorders only the three Drama titles.
        vm.sort.value = "rating"
        shows("Quiet Hours", "Paper Moons", "The Long Field")
        vm.query.value = "moon"
        shows("Paper Moons")
        // Reopening the section must bring all five movies back, and the next line waits for them
        // before choosing Iron Harbour.
        vm.openSection("movie")
        // join() stores the favourite before showFavorites reads it.
        runBlocking { vm.toggleFavorite(grid.await { it.size == 5 }.first { it.channel.name == "Iron Harbour" }).join() }
        vm.showFavorites()
        grid.await { l -> l.map { it.channel.name to it.favorite } == listOf("Iron Harbour" to true) }
    }

    @Test
    fun `a movie opens with the provider's details and its resume point and ring`() {
        val vm = loaded()
        val movie = vm.grid("movie", 5).first()
        vm.openMovie(movie)
        waitUntil { vm.movieDetails.value != null }
        assertEquals(MediaDetails("A courier races a storm across the city.", "Ada Brook", "Lee Hart, Mo Vance",
            "2021", 7.4, "${StandIns.iptv}/logo/m201.png"), vm.movieDetails.value)
        vm.saveProgress(movie, null, 30_000, 100_000)
        waitUntil { vm.movieProgress.value?.position == 30_000L && vm.movieProgress.value?.finished == false }
        // 30 000 of 100 000 ms gives 0.3 on the movie's poster ring.
        waitUntil { vm.posterProgress.value == mapOf(movie.channel.url to 0.3f) }
    }

    @Test
    fun `a series lists its episodes, resumes one and queues the next once it is finished`() {
        val vm = loaded()
        val show = vm.grid("series", 2).first()
        runBlocking { vm.openSeries(show).join() }
        assertEquals("A small office and its very opinionated plants.", vm.seriesDetails.value?.plot)
        val eps = vm.episodes.value!!
        assertEquals(listOf("1.1 Pilot", "1.2 The Fern Incident", "1.3 Repotting", "2.1 New Pots", "2.2 Winter Light"),
            eps.map { "${it.season}.${it.number} ${it.title}" })
        assertEquals("01:00" to "Office Plants, season 1 episode 3.", eps[2].duration to eps[2].plot)
        // Joins playEpisode so that playing is already set when it is read.
        fun play(i: Int) = runBlocking { vm.playEpisode(show, eps[i]).join(); vm.playing.value!! }
        vm.saveProgress(play(2), eps[2], 20_000, 60_000)
        // 20 000 of 60 000 ms gives the show's poster a ring of 1/3.
        waitUntil { vm.posterProgress.value[show.channel.url] == 1 / 3f }
        // Replaying episode 1.3 starts at its saved 20 000 ms.
        assertEquals(eps[2].url to 20_000L, play(2).channel.url to vm.startAt)
        // 57 000 of 60 000 ms is 95 %, so the episode is saved as finished at position 0, and the
        // next episode gets a row at 0.
        vm.saveProgress(play(2), eps[2], 57_000, 60_000)
        waitUntil { vm.repo.dao.progress(eps[3].url)?.position == 0L }
        assertEquals(true to 0L, runBlocking { vm.repo.dao.progress(eps[2].url)!!.let { it.finished to it.position } })
        play(2)
        // A finished episode plays again from the start.
        assertEquals(0L, vm.startAt)
        assertEquals(eps[3], vm.nextEpisode(eps[2]))
        // The last episode has no next one.
        assertNull(vm.nextEpisode(eps[4]))
    }

    @Test
    fun `continue watching shows unfinished titles newest first, one per series, resumes and drops them`() {
        val vm = loaded()
        val movie = vm.grid("movie", 5).first { it.channel.name == "Iron Harbour" }
        vm.saveProgress(movie, null, 40_000, 100_000)
        waitUntil { vm.continueWatching.value.size == 1 }
        val show = vm.grid("series", 2).last()
        runBlocking { vm.openSeries(show).join() }
        val eps = vm.episodes.value!!
        for ((i, at) in listOf(0 to 30_000L, 1 to 20_000L)) {
            Thread.sleep(2) // a later update time than the row before
            vm.saveProgress(runBlocking { vm.playEpisode(show, eps[i]).join(); vm.playing.value!! }, eps[i], at, 60_000)
            waitUntil { vm.repo.dao.progress(eps[i].url) != null }
        }
        // Newest first: episode 2, saved last, comes before the movie. Episode 1 is absent because
        // a series shows only its latest row.
        waitUntil { vm.continueWatching.value.map { it.url } == listOf(eps[1].url, movie.channel.url) }
        // Closing the series and stopping playback first shows that resume reopens the series by
        // itself.
        vm.closeSeries(); vm.stop()
        val (episode, film) = vm.continueWatching.value
        runBlocking { vm.resume(episode).join() }
        waitUntil { vm.playing.value?.channel?.url == eps[1].url }
        // Resuming an episode opens its series and starts at the saved 20 000 ms.
        assertEquals(show.channel.url to 20_000L, vm.openSeries.value?.channel?.url to vm.startAt)
        runBlocking { vm.resume(film).join() }
        assertEquals(movie.channel.url to 40_000L, vm.playing.value?.channel?.url to vm.startAt)
        runBlocking { vm.dropFromContinue(episode).join() }
        // Dropping the episode leaves only the movie.
        waitUntil { vm.continueWatching.value == listOf(film) }
    }

    @Test
    fun `progress is saved from 15 s, finished from 95 %, never for live channels or unknown lengths`() {
        val vm = loaded()
        vm.openSection("live")
        waitUntil { vm.channels.value.isNotEmpty() }
        // Progress on a live channel must not be saved.
        vm.saveProgress(vm.channels.value[0], null, 30_000, 100_000)
        val (a, b) = vm.grid("movie", 5)
        // 14 999 ms is just under the 15 s threshold.
        vm.saveProgress(a, null, 14_999, 100_000)
        // A length of 0 is unknown, so no progress is saved.
        vm.saveProgress(a, null, 30_000, 0)
        // 95 000 of 100 000 ms is exactly 95 %, so b is saved as finished, with its position reset
        // to 0.
        vm.saveProgress(b, null, 95_000, 100_000)
        waitUntil { vm.repo.dao.progress(b.channel.url) != null }
        val all = runBlocking { vm.repo.dao.allProgress(listOf(b.channel.playlistId)).first() }
        assertEquals(listOf(Triple(b.channel.url, 0L, true)), all.map { Triple(it.url, it.position, it.finished) })
        // Finished titles stay out of continue watching.
        assertTrue(vm.continueWatching.value.isEmpty())
    }
}
