/*
 * Covers playlist management through MainViewModel and its repository: loading M3U and Xtream
 * sources, editing and deleting them, masking logins stored in plain, choosing active playlists
 * and auto refresh. Two file-level helpers read the Room database through a reader connection and
 * return results as text, so the checks compare raw SQL answers rather than DAO objects. Loading
 * and reloading finish asynchronously, so the tests either join the returned jobs or poll view
 * model flows with waitUntil before asserting.
 */
package com.syvoto.app.ui

import androidx.room.useReaderConnection
import com.syvoto.app.AppSettings
import com.syvoto.app.Context
import com.syvoto.app.StandIns
import com.syvoto.app.addLoaded
import com.syvoto.app.data.CategoryFlag
import com.syvoto.app.data.EXPIRY_UNLIMITED
import com.syvoto.app.data.ReminderEntity
import com.syvoto.app.data.WatchProgress
import com.syvoto.app.newApp
import com.syvoto.app.waitUntil
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** The first column of the first row of [sql], as text. */
internal fun MainViewModel.firstText(sql: String): String? =
    runBlocking { repo.db.useReaderConnection { c -> c.usePrepared(sql) { it.step(); if (it.isNull(0)) null else it.getText(0) } } }

/**
 * Counts the playlist's channels per kind and joins them as "kind:count" pairs in kind order, for
 * example "live:6 movie:5 series:2". It returns null when the playlist has no channels, because
 * group_concat over no rows is NULL. The auto refresh test relies on that null.
 */
internal fun MainViewModel.kindCounts(id: Long) = firstText("SELECT group_concat(k, ' ') FROM (SELECT kind || ':' || COUNT(*) k " +
    "FROM channels WHERE playlistId = $id GROUP BY kind ORDER BY kind)")

class PlaylistsTest {
    // A live address in its stored form, with @login in place of the credentials. The sealing test
    // below expects the database to end up holding URLs in this form.
    private val live get() = "${StandIns.iptv}/live/@login/101.m3u8"

    @Test
    fun `a get_php link and a login each load live, movies, series and guide`() {
        val (_, vm) = newApp()
        // The get.php link and the login are loaded in turn, and both must give the same counts.
        for (p in listOf(StandIns.m3u(), StandIns.xtream())) {
            val id = vm.addLoaded(p)
            assertNull(vm.error.value)
            // Series as shows, not as the M3U's episodes: the link was read through the player API.
            assertEquals("live:6 movie:5 series:2", vm.kindCounts(id))
            // Guide rows must exist for five distinct channel keys, from either source.
            assertEquals("5", vm.firstText("SELECT COUNT(DISTINCT channelKey) FROM epg WHERE playlistId = $id"))
        }
    }

    @Test
    fun `an edit of name, login and server reloads and keeps favourites, recents and progress on their channels`() = runBlocking {
        val (_, vm) = newApp()
        val id = vm.addLoaded(StandIns.xtream())
        val ch = vm.repo.dao.channelByUrl(id, live)!!
        val movie = "${StandIns.iptv}/movie/@login/203.mp4"
        vm.repo.setFavorite(ch, true)
        vm.repo.markViewed(ch.url)
        vm.repo.saveProgress(WatchProgress(movie, id, "movie", "Quiet Hours", null, null, 60_000, 100_000, false, 1))
        // Stores the channel's URL under a last-channel preference key. The edit below must
        // rewrite this value along with the rows.
        vm.repo.prefs.edit().putString("last_channel_1_$id", ch.url).apply()
        // Moving the server to localhost changes the host in every stored URL. The checks below
        // show that favourites, recents, progress and that preference follow the rewritten
        // channels.
        val moved = StandIns.iptv.replace("127.0.0.1", "localhost")
        // join() waits for the reload, so the playlist row and the counts read below are final.
        vm.updatePlaylist(vm.repo.playlist(id)!!.copy(name = "Renamed", url = moved, username = "forever", password = "forever")).join()
        assertNull(vm.error.value)
        val p = vm.repo.playlist(id)!!
        assertEquals(listOf("Renamed", moved, "forever", "forever"), listOf(p.name, p.url, p.username, p.password))
        // After the switch to the "forever" login, the playlist's expiry must read
        // EXPIRY_UNLIMITED.
        assertEquals(EXPIRY_UNLIMITED, p.expiresAt)
        assertEquals("live:6 movie:5 series:2", vm.kindCounts(id))
        for (t in listOf("favorites", "recents", "progress"))
            // Joining on this playlist's channels shows that each row points at a URL that still
            // exists, not only that the row survived.
            assertEquals("1", vm.firstText("SELECT COUNT(*) FROM $t x JOIN channels c ON c.url = x.url AND c.playlistId = $id"), t)
        assertEquals(live.replace("127.0.0.1", "localhost"), vm.repo.prefs.getString("last_channel_1_$id", null))
    }

    @Test
    fun `logins stored in plain in older rows are masked`() = runBlocking {
        val (_, vm) = newApp()
        vm.addLoaded(StandIns.xtream())
        // Puts the plain credentials back into the channel URLs, and the next line adds a recent
        // in that form, like rows written before logins were sealed.
        vm.repo.dao.hideInChannels("/@login/", "/demo/demo/")
        vm.repo.markViewed(live.replace("@login", "demo/demo"))
        vm.repo.sealStoredLogins()
        // After sealing, no channel URL keeps the plain login, and the recent points at the masked
        // URL again.
        assertEquals("0", vm.firstText("SELECT COUNT(*) FROM channels WHERE url LIKE '%/demo/demo/%'"))
        assertEquals(live, vm.firstText("SELECT url FROM recents"))
    }

    @Test
    fun `deleting a playlist removes it and all its rows`() = runBlocking {
        val (_, vm) = newApp()
        val id = vm.addLoaded(StandIns.xtream())
        val ch = vm.repo.dao.channelByUrl(id, live)!!
        vm.repo.setFavorite(ch, true)
        vm.repo.markViewed(ch.url)
        vm.repo.saveProgress(WatchProgress(ch.url.replace("live", "movie"), id, "movie", "M", null, null, 60_000, 100_000, false, 1))
        vm.repo.dao.addReminder(ReminderEntity(playlistId = id, url = ch.url, channelName = ch.name, title = "T", start = Long.MAX_VALUE))
        vm.repo.setCategoryFlag(CategoryFlag(id, "live", "News", "hidden"), true)
        vm.repo.moveCategory(id, "live", "News", 1)
        vm.deletePlaylist(id).join()
        assertNull(vm.repo.playlist(id))
        // Every table keyed by playlistId must hold no rows for the deleted playlist.
        for (t in listOf("channels", "epg", "favorites", "progress", "reminders", "category_flags", "category_order"))
            assertEquals("0", vm.firstText("SELECT COUNT(*) FROM $t WHERE playlistId = $id"), t)
        // recents is counted without a filter, so it must be empty altogether. This test loaded no
        // other playlist.
        assertEquals("0", vm.firstText("SELECT COUNT(*) FROM recents"))
    }

    @Test
    fun `the active playlists and the source are chosen, one always stays, and a restart keeps them`() {
        val (_, vm) = newApp()
        val (a, b) = runBlocking { listOf(vm.repo.addPlaylist(StandIns.xtream()), vm.repo.addPlaylist(StandIns.m3u())) }
        // Waits until the active playlists are exactly these ids, in this order.
        fun MainViewModel.on(vararg ids: Long) = waitUntil { active.value.map { it.id } == ids.toList() }
        waitUntil { vm.playlists.value.size == 2 }
        vm.toggleActive(a); vm.on(a)
        vm.toggleActive(b); vm.on(a, b)
        vm.openSection("live"); vm.chooseSource(a)
        waitUntil { vm.shown.value.map { it.id } == listOf(a) }
        vm.toggleActive(b); vm.on(a)
        vm.toggleActive(a)   // the last one stays
        // Only a is stored, so toggling off the last active playlist changed nothing.
        assertEquals("$a", vm.repo.prefs.getString("active_playlists", null))
        // The selection is still b: only the stored choice makes a the active one after a restart.
        val again = MainViewModel(Context())
        again.on(a)
        again.openSection("live")
        assertEquals(a, again.source.value)
    }

    @Test
    fun `auto refresh reloads only playlists older than a day, or a week`() {
        val (ctx, vm) = newApp()
        val (a, b) = runBlocking { listOf(vm.repo.addPlaylist(StandIns.xtream()), vm.repo.addPlaylist(StandIns.xtream("forever"))) }
        waitUntil { vm.playlists.value.size == 2 }
        vm.toggleActive(a); waitUntil { vm.active.value.size == 1 }
        vm.toggleActive(b); waitUntil { vm.active.value.size == 2 }
        val now = System.currentTimeMillis()
        val stamp = { id: Long -> vm.repo.prefs.getLong("refreshed_$id", 0L) }
        // Marks a as refreshed two days ago and b eight days ago. The weekly setting must then
        // reload only b, and the daily setting must reload a as well.
        vm.repo.prefs.edit().putLong("refreshed_$a", now - 2 * 86_400_000L).putLong("refreshed_$b", now - 8 * 86_400_000L).apply()
        AppSettings.set(ctx, AppSettings.AUTO_REFRESH, "weekly")
        vm.autoRefresh()
        waitUntil { stamp(b) >= now }   // a, checked first, was left alone
        assertEquals(now - 2 * 86_400_000L, stamp(a))
        // Null means a still has no channels, so the weekly pass did not load it.
        assertEquals(null, vm.kindCounts(a))
        AppSettings.set(ctx, AppSettings.AUTO_REFRESH, "daily")
        vm.autoRefresh()
        waitUntil { stamp(a) >= now }
        assertEquals("live:6 movie:5 series:2", vm.kindCounts(a))
    }
}
