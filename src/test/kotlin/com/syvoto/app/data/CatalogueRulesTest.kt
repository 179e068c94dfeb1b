package com.syvoto.app.data

import com.syvoto.app.StandIns
import com.syvoto.app.newApp
import com.syvoto.app.ui.firstText
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class CatalogueRulesTest {
    @Test
    fun `M3U entries become rows with their attributes, group, name and kind`() = runBlocking {
        // The text has a leading byte-order mark, TVG-ID in capitals, a blank line, an entry with
        // an empty display name and a bare URL with no EXTINF. The expected rows show how each is
        // handled: group-title wins over a later EXTGRP, EXTGRP fills in when group-title is
        // missing, an empty tvg-id is left unset, tvg-name stands in for an empty name, and a bare
        // URL becomes a row named by its own URL.
        val text = "\uFEFF#EXTM3U url-tvg=\"u.xml\" x-tvg-url=\"a.xml,b.xml\"\n" +
            "#EXTINF:-1 TVG-ID=\"n1\" tvg-logo=\"l.png\" group-title=\"News\",News One\n#EXTGRP:Other\nhttp://h/live/u/p/1.ts\n\n" +
            "#EXTINF:-1 tvg-id=\"\" tvg-name=\"Film\",\n#EXTGRP:Films\nhttp://h/movie/u/p/2.mp4\n" +
            "http://h/series/u/p/3.mp4\n"
        val rows = mutableListOf<ChannelEntity>()
        // parse returns the header's guide URL, and x-tvg-url wins when url-tvg is also present; 7
        // is the playlist id stamped on every row handed to the callback.
        assertEquals("a.xml,b.xml", M3uParser.parse(text.reader().buffered(), 7) { rows += it })
        val s = "http://h/series/u/p/3.mp4"
        assertEquals(listOf(
            ChannelEntity(playlistId = 7, name = "News One", url = "http://h/live/u/p/1.ts", logo = "l.png", groupTitle = "News", tvgId = "n1"),
            ChannelEntity(playlistId = 7, name = "Film", url = "http://h/movie/u/p/2.mp4", groupTitle = "Films", kind = "movie"),
            ChannelEntity(playlistId = 7, name = s, url = s, kind = "series")), rows)
        // When the header carries only url-tvg, parse returns that value.
        assertEquals("u.xml", M3uParser.parse("#EXTM3U url-tvg=\"u.xml\"".reader().buffered(), 7) {})
    }

    @Test
    fun `a Xtream login loads groups, archive days, ratings and masked URLs, step by step, and its expiry`() = runBlocking {
        val (_, vm) = newApp()
        val repo = vm.repo
        val id = repo.addPlaylist(StandIns.xtream("old"))
        val steps = mutableListOf<Int>()
        // refresh returns an empty list here, and its progress callback gets the step codes in a
        // fixed order that always ends with 0.
        assertEquals(emptyList(), repo.refresh(id, { steps += it }, {}))
        assertEquals(listOf(18, 19, 20, 21, 0), steps)
        val x = StandIns.iptv
        // Joins the compared fields with "|" so that one string equality checks name, group,
        // tvg-id, archive days, rating and kind together.
        suspend fun row(url: String) = repo.dao.channelByUrl(id, url)!!.run { "$name|$groupTitle|$tvgId|$archiveDays|$rating|$kind" }
        // Stored URLs hold @login where the username and password would be, so every lookup goes
        // through the masked form.
        assertEquals("News One|News|news.one|3|null|live", row("$x/live/@login/101.m3u8"))
        assertEquals("Sports Arena|Sports|sports.arena|1|null|live", row("$x/live/@login/103.m3u8"))
        assertEquals("Goal TV|Sports|null|0|null|live", row("$x/live/@login/104.m3u8"))
        assertEquals("Quiet Hours|Drama|null|0|8.2|movie", row("$x/movie/@login/203.mp4"))
        assertEquals("The Long Field|Drama|null|0|null|movie", row("$x/movie/@login/204.mp4"))
        assertEquals("Office Plants|Comedy|null|0|8.1|series", row("series://301"))
        // No stored URL contains the login "old" as a path segment, so the credentials never reach
        // the channels table.
        assertEquals("0", vm.firstText("SELECT COUNT(*) FROM channels WHERE url LIKE '%/old/%'"))
        val p = repo.playlist(id)!!
        assertEquals(1_600_000_000_000, p.expiresAt)
        // The guide URL is built from the playlist's server as xmltv.php with the username and
        // password as query values.
        assertEquals("$x/xmltv.php?username=old&password=old", p.epgUrl)
    }

    @Test
    fun `login masking hides both spellings and shows the encoded one, and a get_php link gives the login`() {
        // The username has a space and the password a slash, so the raw and the form-encoded
        // spellings differ.
        val a = XtreamAuth("http://h:1", "a b", "p/w")
        val hidden = "http://h:1/live/@login/1.ts"
        // hideLogin masks the encoded spelling (+ and %2F)…
        assertEquals(hidden, hideLogin("http://h:1/live/a+b/p%2Fw/1.ts", a))
        // …and the raw spelling alike.
        assertEquals(hidden, hideLogin("http://h:1/live/a b/p/w/1.ts", a))
        // showLogin always restores the encoded spelling, so the space and the slash cannot break
        // the URL path.
        assertEquals("http://h:1/live/a+b/p%2Fw/1.ts", showLogin(hidden, a))
        // The query values are decoded, and the /sub/get.php path is dropped, leaving only scheme,
        // host and port as the server.
        assertEquals(a, parseXtreamLink("http://h:1/sub/get.php?username=a+b&password=p%2Fw&type=m3u"))
        assertNull(parseXtreamLink("http://h:1/list.m3u?username=a&password=b"))
        // A link that is not get.php gives null, and so does one with an empty password.
        assertNull(parseXtreamLink("http://h:1/get.php?username=a&password="))
    }

    @Test
    fun `a staged publish replaces only the loaded kinds of that playlist`() = runBlocking {
        val (_, vm) = newApp()
        val dao = vm.repo.dao
        fun rows(vararg r: Pair<Long, String>) = r.map { (pid, name) ->
            ChannelEntity(playlistId = pid, name = name, url = name, kind = name.substringAfter(' ')).staged() }
        // Seeds the published table with playlist 1 (live and movie) and playlist 2 (live), then
        // empties the staging table.
        dao.stageChannels(rows(1L to "old live", 1L to "old movie", 2L to "other live"))
        dao.publishStagedChannels()
        dao.clearStagedChannels()
        dao.stageChannels(rows(1L to "new live"))
        // Only live is named as a loaded kind, so "old live" is swapped for "new live". Playlist
        // 1's movie row and all of playlist 2 are kept.
        vm.repo.publishPlaylistChannels(PlaylistEntity(id = 1, name = "", type = "m3u", url = ""), hashSetOf("live"))
        assertEquals("new live,old movie,other live", vm.firstText("SELECT group_concat(name) FROM (SELECT name FROM channels ORDER BY name)"))
        // Publishing also empties the staging table.
        assertEquals("0", vm.firstText("SELECT COUNT(*) FROM channels_staging"))
    }

    @Test
    fun `expiry times and ratings outside their range read as none`() {
        // Surrounding blanks are trimmed and seconds become milliseconds: 1781736000 × 1000 =
        // 1_781_736_000_000.
        assertEquals(1_781_736_000_000, parseXtreamExpiry(" 1781736000 "))
        listOf(null, "", "null", "0", "-5", "soon").forEach { assertEquals(EXPIRY_UNLIMITED, parseXtreamExpiry(it), it) }
        // Only scores in the range from above 0 up to 10 are kept: 0, 10.5, -1 and text all give
        // null.
        assertEquals(listOf(null, 0.1, 10.0, null, null, null), listOf("0", "0.1", "10", "10.5", "-1", "n/a").map(::parseScore))
    }
}
