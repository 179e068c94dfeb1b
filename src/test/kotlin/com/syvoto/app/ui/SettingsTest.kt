/*
 * Tests settings together with the behaviour they control. Locale, playback options and the PIN
 * must survive a new Context. Hidden categories must drop out of every list. Category order must
 * move, clamp and reset. Movie history and the image caches must clear on request. Each test
 * starts from newApp and reads results through AppSettings, Strings or view model flows.
 */
package com.syvoto.app.ui

import coil3.PlatformContext
import coil3.request.ImageRequest
import com.syvoto.app.AppLocale
import com.syvoto.app.AppSettings
import com.syvoto.app.Context
import com.syvoto.app.R
import com.syvoto.app.StandIns
import com.syvoto.app.Strings
import com.syvoto.app.addLoaded
import com.syvoto.app.data.FLAG_HIDDEN
import com.syvoto.app.data.moveCategory
import com.syvoto.app.imageLoader
import com.syvoto.app.newApp
import com.syvoto.app.waitUntil
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class SettingsTest {
    @Test
    fun `settings change what they govern and survive a restart`() {
        val (ctx, _) = newApp()
        AppLocale.set(ctx, "fr")
        assertEquals("Retour", Strings.get(R.string.back))
        val values = with(AppSettings) { mapOf(SUBTITLE_SIZE to "large", STREAM_FORMAT to "hls",
            BUFFER_SIZE to "large", ASPECT to "fill", AUTO_REFRESH to "off", CONTINUE_WATCHING to "on") }
        values.forEach { (k, v) -> AppSettings.set(ctx, k, v) }
        AppSettings.setPin(ctx, "12")
        // Switching Strings to English here means the French check below passes only if the locale
        // is read back from storage.
        Strings.use("en")
        val again = Context()
        Strings.use(AppLocale.get(again))
        assertEquals("Retour", Strings.get(R.string.back))
        values.forEach { (k, v) -> assertEquals(v, AppSettings.get(again, k, "")) }
        // The stored "large" subtitle size must give a scale of 1.3.
        assertEquals(1.3f, AppSettings.subtitleScale(again))
        assertTrue(AppSettings.checkPin(again, "12"))
    }

    @Test
    fun `hidden categories vanish from live, catalog, guide, counts and search`() {
        val (_, vm) = newApp()
        vm.addLoaded(StandIns.xtream())
        vm.setCategoryFlag("live", "News", FLAG_HIDDEN, true)
        vm.setCategoryFlag("movie", "Drama", FLAG_HIDDEN, true)
        // The live groups left once News is hidden.
        val rest = listOf("Sports", "Late Night")
        vm.groupCounts.await { l -> l.map { it.name } == rest }
        vm.guideGroups.await { l -> l.map { it.name } == rest }
        vm.channels.await { l -> l.isNotEmpty() && l.none { it.channel.groupTitle == "News" } }
        // Only Sports Arena may come back among live results for "or", so no channel from the
        // hidden group can match.
        vm.searchQuery.value = "or"
        assertEquals(listOf("Sports Arena"), vm.searchResults.await { it != null }!!.live.map { it.channel.name })
        vm.openSection("movie")
        // With Drama hidden, Action is the only movie group left.
        vm.groupCounts.await { l -> l.map { it.name } == listOf("Action") }
    }

    @Test
    fun `the parental PIN is unset at first and only the right one passes`() {
        val (ctx, _) = newApp()
        with(AppSettings) {
            // No PIN is set at first, and an empty entry is not accepted as one.
            assertFalse(hasPin(ctx) || checkPin(ctx, ""))
            setPin(ctx, "1234")
            assertTrue(hasPin(ctx) && checkPin(ctx, "1234") && !checkPin(ctx, "4321"))
        }
    }

    @Test
    fun `categories move to the top, up and down and the order resets`() {
        val (_, vm) = newApp()
        vm.addLoaded(StandIns.xtream())
        // Checks both the stored order and the group counts on screen, so each move must reach
        // both.
        fun order(vararg names: String) {
            vm.categoryOrder("live").await { it == names.toList() }
            vm.groupCounts.await { l -> l.map { it.name } == names.toList() }
        }
        order("News", "Sports", "Late Night")
        // -2 moves Late Night from third place to first.
        vm.moveCategory("live", "Late Night", -2)
        order("Late Night", "News", "Sports")
        // +1 moves News from second place to last: Late Night, Sports, News.
        vm.moveCategory("live", "News", 1)
        order("Late Night", "Sports", "News")
        // -1 moves Sports from second place to first.
        vm.moveCategory("live", "Sports", -1)
        order("Sports", "Late Night", "News")
        // Resetting restores the order the categories had before any move.
        vm.resetCategoryOrder("live")
        order("News", "Sports", "Late Night")
    }

    @Test
    fun `a move is clamped to the ends and an unknown name changes nothing`() {
        val abc = listOf("a", "b", "c")
        // c sits at index 2, and 2 - 5 is clamped to index 0.
        assertEquals(listOf("c", "a", "b"), moveCategory(abc, "c", -5))
        // Int.MAX_VALUE and Int.MIN_VALUE clamp to the last and the first place.
        assertEquals(listOf("b", "c", "a"), moveCategory(abc, "a", Int.MAX_VALUE))
        assertEquals(listOf("b", "a", "c"), moveCategory(abc, "b", Int.MIN_VALUE))
        assertEquals(abc, moveCategory(abc, "x", 1))
    }

    @Test
    fun `clearing movie history keeps series history and clearing the cache empties the image caches`() {
        val (ctx, vm) = newApp()
        vm.addLoaded(StandIns.xtream())
        val movie = vm.item("movie", "Fast Lane")
        val series = vm.item("series", "Office Plants")
        vm.play(movie)
        // Joining makes sure the series is opened before its progress is saved.
        runBlocking { vm.openSeries(series).join() }
        vm.saveProgress(movie, null, 60_000, 100_000)
        vm.saveProgress(series, null, 60_000, 100_000)
        // Two recents rows for profile 1: the played movie and the opened series.
        waitUntil { vm.continueWatching.value.size == 2 && vm.rows("recents", 1) == 2L }
        runBlocking { vm.clearHistory("movie").join() }
        assertEquals(listOf("series"), vm.continueWatching.await { it.size == 1 }.map { it.kind })
        // Clearing movie history left one recents row, the series one.
        assertEquals(1, vm.rows("recents", 1))
        val logo = "${StandIns.iptv}/logo/m201.png"
        val images = ctx.imageLoader
        // One load of the logo must fill both the memory cache and the disk cache, which the next
        // line checks.
        runBlocking { images.execute(ImageRequest.Builder(PlatformContext.INSTANCE).data(logo).build()) }
        // A disk snapshot must be closed, so use closes it. A null snapshot means the logo has no
        // disk entry.
        assertTrue(images.memoryCache!!.size > 0 && images.diskCache!!.openSnapshot(logo)?.use { true } == true)
        runBlocking { vm.clearCache().join() }
        assertEquals(0, images.memoryCache!!.size)
        assertNull(images.diskCache!!.openSnapshot(logo))
    }
}
