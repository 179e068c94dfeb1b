package com.syvoto.app.data

import com.syvoto.app.StandIns
import com.syvoto.app.newApp
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class VodRulesTest {
    /**
     * Builds a progress row for profile 1 of kind movie, with the URL also used as the title.
     */
    private fun row(url: String, series: String?, pos: Long, dur: Long, done: Boolean, at: Long) =
        WatchProgress(url, 1, "movie", url, null, series, pos, dur, done, at)

    @Test
    fun `a poster's ring is its title's newest unfinished row, a series' over all its episodes`() {
        val rows = listOf(
            row("e1", "s", 0, 60, true, 9), row("e2", "s", 30, 60, false, 1), row("e3", "s", 15, 60, false, 2),
            row("m", null, 50, 100, false, 1), row("q", "t", 0, 0, false, 5),
        )
        // Series s: e1 is finished, and e3 (time 2) is newer than e2 (time 1), giving 15/60 =
        // 0.25. Movie m gives 50/100 = 0.5. q has zero duration and gets no ring.
        assertEquals(mapOf("s" to 0.25f, "m" to 0.5f), posterProgress(rows))
    }

    @Test
    fun `episode durations and release years are read only when well formed`() {
        // A leading zero hour is dropped after trimming, while all zeros or a value with no hour
        // part gives null.
        assertEquals(listOf("1:02:03", "42:16", null, null, null),
            listOf("1:02:03", " 00:42:16 ", "00:00:00", "42:16", null).map(::episodeDuration))
        assertEquals(listOf("2021", "2024", null, null),
            listOf("2021-05-14", "2024", "3021-01-01", null).map(::releaseYear))
    }

    @Test
    fun `an id the provider does not know gives no details and no episodes`() = runBlocking {
        val repo = newApp().second.repo
        // An unknown movie id gives null details, and an unknown series gives SeriesInfo with no
        // info and no episodes.
        assertNull(repo.movieDetails(StandIns.xtream(), ChannelEntity(playlistId = 1, name = "x", url = "${StandIns.iptv}/movie/@login/999.mp4")))
        assertEquals(SeriesInfo(null, emptyList()), repo.seriesInfo(StandIns.xtream(), "series://999"))
    }
}
