package com.syvoto.app.ui

import com.syvoto.app.Context
import com.syvoto.app.StandIns
import com.syvoto.app.addLoaded
import com.syvoto.app.data.ReminderEntity
import com.syvoto.app.data.reminderKey
import com.syvoto.app.newApp
import com.syvoto.app.presented
import com.syvoto.app.waitUntil
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.jupiter.api.Test

private const val H = 3_600_000L

class GuideTest {
    private val shift = DateTimeFormatter.ofPattern("yyyy-MM-dd:HH-mm").withZone(ZoneOffset.UTC)
    /**
     * Expected catch-up URL for channel 101, with the login shown, since streamUrl is compared
     * after it unmasks the stored URL.
     */
    private fun timeshift(start: Long) = "${StandIns.iptv}/timeshift/demo/demo/60/${shift.format(java.time.Instant.ofEpochMilli(start))}/101.ts"
    private fun live(vm: MainViewModel) = vm.openSection("live").let { waitUntil { vm.channels.value.size == 6 }; vm.channels.value }

    @Test
    fun `replay lists archived channels and plays a programme from its timeshift URL`() {
        val vm = newApp().second
        vm.addLoaded(StandIns.xtream())
        // Only channels with archive days are offered for replay: 2 of the 6.
        waitUntil { vm.replayChannels.value.size == 2 }
        assertEquals(listOf("News One" to 3, "Sports Arena" to 1), vm.replayChannels.value.map { it.channel.name to it.channel.archiveDays })
        val news = vm.replayChannels.value[0]
        vm.openReplay(news)
        waitUntil { vm.replayPrograms.value != null }
        val p = vm.replayPrograms.value!!.last()
        // The last of the 72 listed programmes has already ended.
        assertTrue(p.stop <= System.currentTimeMillis() && vm.replayPrograms.value!!.size == 72)
        vm.playReplay(news, p)
        // The player shows the channel and the programme title joined by a dash.
        assertEquals("News One – ${p.title}", vm.playing.value!!.channel.name)
        val url = runBlocking { vm.streamUrl(vm.playing.value!!.channel.url) }
        assertEquals(timeshift(p.start), url)
        assertEquals(200, vm.okHttp.newCall(Request.Builder().url(url).head().build()).execute().use { it.code })
        // World News has no archive, so its programme list becomes empty rather than staying null.
        vm.openReplay(live(vm)[1])
        waitUntil { vm.replayPrograms.value == emptyList<Any>() }
    }

    @Test
    fun `the guide refreshes when old, pages channels with programmes by group and replays a past one`() {
        val vm = newApp().second
        val id = vm.addLoaded(StandIns.xtream())
        // A zero load time makes the guide count as old, so openGuide refreshes it and
        // guideVersion rises to 1.
        vm.repo.prefs.edit().putLong("epg_$id", 0).apply()
        val guide = vm.presented(vm.guideChannels)
        vm.openGuide()
        waitUntil { vm.guideVersion.value == 1 && !vm.guideUpdating.value }
        waitUntil { vm.guideGroups.value.map { it.name to it.count } == listOf("News" to 3, "Sports" to 1, "Late Night" to 1) }
        val chans = guide.await { it.names() == listOf("News One", "World News", "Sports Arena", "Night Owl", "Broken Feed") }
        // Index 1 is the Sports group.
        vm.showGroup(vm.guideGroups.value[1].key!!)
        guide.await { it.names() == listOf("Sports Arena") }
        val now = System.currentTimeMillis()
        val news = chans[0]
        // Five programmes fall within two hours either side of now, in start order, and a channel
        // with no tvg-id gets none.
        val progs = runBlocking { vm.guidePrograms(id, news.channel.tvgId, now - 2 * H, now + 2 * H) }
        assertEquals(5, progs.size)
        assertEquals(progs.map { it.start }.sorted(), progs.map { it.start })
        assertEquals(emptyList(), runBlocking { vm.guidePrograms(id, null, now - 2 * H, now + 2 * H) })
        val past = progs[1]
        // With the start 4 minutes off, the catch-up still plays from the programme's stored
        // start.
        vm.replayFromGuide(news, past.copy(start = past.start + 4 * 60_000))
        waitUntil { vm.playing.value?.channel?.url?.contains("/timeshift/") == true }
        assertEquals(timeshift(past.start), runBlocking { vm.streamUrl(vm.playing.value!!.channel.url) })
        vm.stop()
        // With the start 5 minutes off, nothing plays; the replay view for the channel opens
        // instead.
        vm.replayFromGuide(news, past.copy(start = past.start + 5 * 60_000))
        waitUntil { vm.replayChannel.value == news }
        assertNull(vm.playing.value)
    }

    @Test
    fun `reminders are set and removed, fire when due, survive a restart and open their channel`() {
        val (ctx, vm) = newApp()
        val id = vm.addLoaded(StandIns.xtream())
        val news = live(vm)[0]
        val now = System.currentTimeMillis()
        val progs = runBlocking { vm.guidePrograms(id, "news.one", now, now + 4 * H) }
        // The first programme starting more than 10 minutes ahead, so its reminder is not yet due.
        val next = progs.first { it.start > now + 10 * 60_000 }
        val key = reminderKey(news.channel.url, next.start)
        // Toggles on, off and on again, waiting each time for the reminder set to match.
        for (on in listOf(true, false, true)) {
            runBlocking { vm.toggleReminder(news, next).join() }
            waitUntil { (key in vm.reminders.value) == on }
        }
        runBlocking { vm.toggleReminder(news, progs[0]).join() } // already begun: fires at once and goes
        waitUntil { vm.repo.dao.allReminders().map { it.start } == listOf(next.start) }
        runBlocking {
            // Adds a reminder that is already due, then cancels the scope and closes the database
            // so that a second view model can start on the same data folder.
            vm.repo.dao.addReminder(ReminderEntity(playlistId = id, url = news.channel.url, channelName = "", title = "", start = now - H))
            vm.viewModelScope.cancel()
            vm.repo.db.close()
        }
        val again = MainViewModel(Context())
        // On start the due reminder fires and is removed, leaving only the future one.
        waitUntil { again.repo.dao.allReminders().map { it.start } == listOf(next.start) }
        waitUntil { again.reminders.value == setOf(key) }
        // Opening from a reminder plays that channel and switches to the live kind.
        again.openFromReminder(news.channel.url, id)
        waitUntil { again.playing.value == news }
        assertEquals("live", again.kind.value)
    }

    @Test
    fun `search finds live channels, movies and series of every active playlist from two characters`() {
        val vm = newApp().second
        val ids = setOf(vm.addLoaded(StandIns.xtream()), vm.addLoaded(StandIns.xtream("forever")))
        val watch = vm.viewModelScope.launch { vm.searchResults.collect {} }
        vm.searchQuery.value = "ne"
        waitUntil { vm.searchResults.value != null }
        val r = vm.searchResults.value!!
        // Both playlists supply a copy of each match, and the match ignores case ("ne" finds News
        // and World News).
        assertEquals(listOf("News One", "News One", "World News", "World News"), r.live.names())
        assertEquals(ids, r.live.map { it.channel.playlistId }.toSet())
        assertEquals(listOf("Fast Lane", "Fast Lane") to listOf("Rivers of Stone", "Rivers of Stone"), r.movies.names() to r.series.names())
        // A single character clears the results to null.
        vm.searchQuery.value = "n"
        waitUntil { vm.searchResults.value == null }
        watch.cancel()
    }
}
