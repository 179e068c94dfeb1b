package com.syvoto.app.ui

import com.syvoto.app.StandIns
import com.syvoto.app.addLoaded
import com.syvoto.app.newApp
import com.syvoto.app.waitUntil
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class LiveTest {
    private fun live() = newApp().second.also { vm ->
        vm.addLoaded(StandIns.xtream()); vm.openLive(); waitUntil { vm.channels.value.size == 6 }
    }
    private val MainViewModel.names get() = channels.value.map { it.channel.name }
    private val MainViewModel.now get() = playing.value?.channel?.name
    /**
     * The default list order of the six channels.
     */
    private val byNumber = listOf("News One", "World News", "Sports Arena", "Goal TV", "Night Owl", "Broken Feed")

    @Test
    fun `groups count their channels, hidden ones vanish and locked ones stay shut until unlocked, never for kids`() {
        val vm = live()
        // Formats each group as name:count:locked for a single comparison.
        val counts = { vm.groupCounts.value.map { "${it.name}:${it.count}:${it.locked}" } }
        waitUntil { counts() == listOf("News:3:false", "Sports:2:false", "Late Night:1:false") }
        vm.setCategoryFlag("live", "Late Night", "hidden", true)
        vm.setCategoryFlag("live", "Sports", "locked", true)
        // The hidden group vanishes. The locked Sports group stays counted and marked locked, but
        // its 2 channels leave the list, leaving 3.
        waitUntil { counts() == listOf("News:3:false", "Sports:2:true") && vm.channels.value.size == 3 }
        assertEquals(listOf("News One", "World News", "Broken Feed"), vm.names)
        assertEquals(3, visibleTotal(vm.groupCounts.value)) // "All" counts what it lists
        vm.unlock()
        waitUntil { counts() == listOf("News:3:false", "Sports:2:false") }
        // Index 1 is Sports.
        vm.showGroup(vm.groupCounts.value[1].key!!)
        waitUntil { vm.names == listOf("Sports Arena", "Goal TV") }
        vm.addProfile("Kid", true)
        waitUntil { vm.profiles.value.size == 2 }
        vm.selectProfile(vm.profiles.value[1].id)
        // For a kids profile the locked group is left out entirely, not just shut.
        waitUntil { vm.kids.value && counts() == listOf("News:3:false") }
        // Unlocking does not bring Sports back for kids, so name order gives only the three News
        // channels.
        vm.showAll(); vm.unlock(); vm.sortLive("name")
        waitUntil { vm.names.firstOrNull() == "Broken Feed" }
        assertEquals(listOf("Broken Feed", "News One", "World News"), vm.names)
    }

    @Test
    fun `the numbered list sorts, keeps its order and searches`() {
        val vm = live()
        assertEquals(byNumber, vm.names)
        vm.sortLive("name"); waitUntil { vm.names == byNumber.sorted() }
        vm.sortLive("name_desc"); waitUntil { vm.names == byNumber.sortedDescending() }
        vm.sortLive("rating"); waitUntil { vm.names == byNumber } // live channels carry no rating
        // Switching sections keeps the chosen sort.
        vm.openSection("movie"); vm.openSection("live")
        assertEquals("rating", vm.sort.value)
        // The search ignores case.
        vm.query.value = "NEWS"
        waitUntil { vm.names == listOf("News One", "World News") }
    }

    @Test
    fun `playing shows now and next, lands in Recent, remembers the previous channel, and a favourite moves into Favorites`() {
        val vm = live()
        val (a, b, c) = vm.channels.value
        vm.play(a)
        // Playing adds one Recent entry and loads two guide rows: now and next.
        waitUntil { vm.recentCount.value == 1 && vm.epg.value.size == 2 }
        val t = System.currentTimeMillis()
        // The first row covers the current time and the second starts no earlier than the first
        // ends.
        assertTrue(vm.epg.value[0].start <= t && t < vm.epg.value[0].stop && vm.epg.value[1].start >= vm.epg.value[0].stop)
        // There is no previous channel until a second one has played.
        assertFalse(vm.hasPrevious.value)
        vm.play(b)
        assertTrue(vm.hasPrevious.value)
        vm.playPrevious()
        waitUntil { vm.now == "News One" }
        vm.showRecent()
        waitUntil { vm.names == listOf("News One", "World News") }
        vm.toggleFavorite(c)
        waitUntil { vm.favoriteCount.value == 1 }
        vm.showFavorites()
        waitUntil { vm.names == listOf("Sports Arena") && vm.channels.value[0].favorite }
    }

    @Test
    fun `the previous channel is kept per profile and per playlist`() {
        val vm = live()
        val (a, b, c) = vm.channels.value
        // Builds a history in profile 1: News One, then World News.
        vm.play(a); vm.play(b)
        vm.addProfile("Two", false)
        waitUntil { vm.profiles.value.size == 2 }
        vm.selectProfile(vm.profiles.value[1].id)
        waitUntil { vm.activeProfile.value?.name == "Two" }
        vm.openLive()
        assertFalse(vm.hasPrevious.value)
        // The new profile has no previous channel, so playPrevious leaves Sports Arena playing.
        vm.play(c); vm.playPrevious()
        assertEquals("Sports Arena", vm.now)
        vm.selectProfile(vm.profiles.value[0].id)
        waitUntil { vm.activeProfile.value?.id == vm.profiles.value[0].id }
        vm.openLive()
        // Back in profile 1, opening live resumes its last channel, World News.
        waitUntil { vm.now == "World News" }
        assertTrue(vm.hasPrevious.value)
        vm.playPrevious()
        waitUntil { vm.now == "News One" }
        // The M3U playlist adds six more channels, and its last channel has no previous one, since
        // history is kept per playlist.
        vm.addLoaded(StandIns.m3u())
        waitUntil { vm.channels.value.size == 12 }
        vm.play(vm.channels.value.last())
        assertFalse(vm.hasPrevious.value)
    }

    @Test
    fun `zapping wraps around and typed digits play that channel or show a question mark`() {
        val vm = live()
        val list = vm.channels.value
        // A digit is refused before liveOpen is set.
        assertFalse(vm.enterDigit(1))
        // Zapping forward from the last channel wraps to the first, and back wraps to the last.
        vm.play(list.last()); vm.zap(1)
        assertEquals("News One", vm.now)
        vm.zap(-1)
        assertEquals("Broken Feed", vm.now)
        vm.stop(); vm.liveOpen = true
        assertTrue(vm.enterDigit(2))
        assertEquals("2", vm.channelEntry.value)
        // After a pause the single digit 2 plays World News and the entry clears, within 3 s.
        waitUntil(3_000) { vm.now == "World News" && vm.channelEntry.value == "" }
        // Leading zeros are ignored, and with five digits channel 3 plays within 500 ms.
        listOf(0, 0, 0, 0, 3).forEach { vm.enterDigit(it) }
        waitUntil(500) { vm.now == "Sports Arena" }
        listOf(0, 0, 0, 0, 7).forEach { vm.enterDigit(it) }
        // There is no channel 7, so the entry shows a question mark and the current channel keeps
        // playing.
        waitUntil(500) { vm.channelEntry.value == "00007 ?" }
        assertEquals("Sports Arena", vm.now)
    }
}
