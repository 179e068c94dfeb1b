package com.syvoto.app.data

import com.sun.net.httpserver.HttpServer
import com.syvoto.app.StandIns
import com.syvoto.app.newApp
import java.net.InetSocketAddress
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/**
 * One hour in milliseconds.
 */
private const val H = 3_600_000L

class GuideRulesTest {
    private val repo = newApp().second.repo

    @Test
    fun `the XMLTV guide keeps the playlist's channels from 3 h back, trimmed and cut, and ages after 12 h`() = runBlocking {
        val now = System.currentTimeMillis()
        // refreshEpg returns how many programmes it stored and keeps only the listed tvg-ids, so
        // ghost.channel gets none and the per-channel counts add up to n.
        val n = repo.refreshEpg(7, "${StandIns.iptv}/xmltv.php?username=demo&password=demo", setOf("news.one", "news.world")) {}
        val rows = listOf("news.one", "news.world", "ghost.channel").associateWith { repo.dao.guidePrograms(7, it, 0, Long.MAX_VALUE) }
        assertEquals(n, rows.values.sumOf { it.size })
        assertEquals(emptyList(), rows["ghost.channel"])
        val all = rows.values.flatten()
        // Every kept programme ends after the 3 h cutoff, yet some started over 2 h ago, so a
        // programme that is still running at the cutoff is kept whole.
        assertTrue(all.all { it.stop > now - 3 * H } && all.any { it.start < now - 2 * H })
        assertTrue(rows["news.one"]!!.any { it.title == "Morning Briefing" })
        assertEquals(240, rows["news.world"]!!.first { it.title == "In Depth" }.description!!.length)
        assertFalse(repo.guideIsOld(7))
        // The guide stays fresh at 12 h minus one minute since the last load and counts as old at
        // 12 h plus one minute.
        repo.prefs.edit().putLong("epg_7", now - 12 * H + 60_000).apply()
        assertFalse(repo.guideIsOld(7))
        repo.prefs.edit().putLong("epg_7", now - 12 * H - 60_000).apply()
        assertTrue(repo.guideIsOld(7))
    }

    @Test
    fun `programmes past two days ahead or without a title are left out, times without offset are UTC`() = runBlocking {
        val now = System.currentTimeMillis()
        val t = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC)
        fun p(at: Long, title: String) = "<programme start=\"${t.format(Instant.ofEpochMilli(at))}\" " +
            "stop=\"${t.format(Instant.ofEpochMilli(at + H))}\" channel=\"a\"><title>$title</title></programme>"
        // Rounds down to whole seconds because XMLTV times have second precision, so the stored
        // start can equal at exactly. At 47 h ahead the programme is inside the two-day window, at
        // 49 h it is past it, and the third one has a blank title.
        val at = now / 1000 * 1000 + 47 * H
        val xml = "<tv>${p(at, "in")}${p(now + 49 * H, "out")}${p(now, " ")}</tv>".toByteArray()
        // Port 0 lets the system pick a free loopback port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, xml.size.toLong()); it.responseBody.use { o -> o.write(xml) } }
            start()
        }
        try {
            repo.refreshEpg(8, "http://127.0.0.1:${server.address.port}/", setOf("a")) {}
        } finally { server.stop(0) }
        assertEquals(listOf("in" to at), repo.dao.guidePrograms(8, "a", 0, Long.MAX_VALUE).map { it.title to it.start })
    }

    @Test
    fun `guide and catch-up times`() {
        // With an offset the local time is shifted back to UTC, two hours here; without an offset
        // it is read as UTC, and text of any other form gives null.
        assertEquals(Instant.parse("2026-06-06T11:00:00Z").toEpochMilli(), xmltvTime("20260606130000 +0200"))
        assertEquals(Instant.parse("2026-06-06T13:00:00Z").toEpochMilli(), xmltvTime("20260606130000"))
        assertNull(xmltvTime("June 6"))
        // timeshiftStart reformats a date-and-time into the form used in timeshift paths and gives
        // null when the time part is missing.
        assertEquals("2026-06-06:13-00", timeshiftStart("2026-06-06 13:00:00"))
        assertNull(timeshiftStart("2026-06-06"))
    }
}
