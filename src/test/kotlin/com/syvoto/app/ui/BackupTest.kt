/*
 * Checks backups: state built in one fresh app is exported, then imported into a second fresh app
 * and checked there. It also covers which settings AppSettings exports and accepts, and that
 * Backup.read only accepts what Backup.write produces. The done helper turns the callback-based
 * export and import calls into a plain result.
 */
package com.syvoto.app.ui

import com.syvoto.app.AppSettings
import com.syvoto.app.StandIns
import com.syvoto.app.addLoaded
import com.syvoto.app.data.*
import com.syvoto.app.newApp
import com.syvoto.app.waitUntil
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class BackupTest {
    /**
     * exportBackup and importBackup report through a callback; done waits up to the default 20 s
     * for it and returns the reported success.
     */
    private fun done(run: ((Boolean) -> Unit) -> Unit): Boolean {
        var ok: Boolean? = null; run { ok = it }; waitUntil { ok != null }; return ok!!
    }

    @Test
    fun `a backup restores settings, playlists, profiles, favourites, flags and order on a fresh install`() {
        val (ctx, vm) = newApp()
        vm.addLoaded(StandIns.xtream())
        AppSettings.set(ctx, AppSettings.ASPECT, "fill")
        vm.addProfile("Kid", true)
        vm.toggleFavorite(vm.item("live", "Night Owl"))
        vm.setCategoryFlag("live", "News", FLAG_HIDDEN, true)
        vm.setCategoryFlag("live", "Sports", FLAG_LOCKED, true)
        vm.moveCategory("live", "Late Night", -9)
        // News is hidden, so it drops out; Late Night, moved up by -9, comes first; Sports is
        // locked. Waiting for this list makes sure the flags and the order are stored before the
        // export runs.
        vm.groupCounts.await { l -> l.map { it.name to it.locked } == listOf("Late Night" to false, "Sports" to true) }
        waitUntil { vm.favoriteCount.value == 1 && vm.profiles.value.size == 2 }
        val file = File.createTempFile("backup", ".json")
        assert(done { vm.exportBackup(file, it) })
        // The written file holds the playlist password as entered.
        assertEquals("demo", Backup.read(file.readText()).playlists.single().password)

        val (ctx2, vm2) = newApp()
        // The second newApp has its own data folder, so the import lands in an empty install.
        assert(done { vm2.importBackup(file, it) })
        assertEquals("fill", AppSettings.get(ctx2, AppSettings.ASPECT, ""))
        // The kid profile keeps its id 2 and its kids flag.
        assertEquals(ProfileEntity(2, "Kid", true), vm2.profiles.await { it.size == 2 }[1])
        val pid = vm2.playlists.await { it.isNotEmpty() }.single().id
        assertEquals("demo", runBlocking { vm2.repo.playlist(pid) }!!.password)
        // The imported playlist loads its catalogue in the background, so the test waits for it
        // before checking flags and favourites against its channels.
        waitUntil { !vm2.importing && vm2.repo.dao.tvgIds(pid).isNotEmpty() }
        vm2.groupCounts.await { l -> l.map { it.name to it.locked } == listOf("Late Night" to false, "Sports" to true) }
        waitUntil { vm2.favoriteCount.value == 1 }
    }

    @Test
    fun `a file that is not a backup reports false and changes nothing`() {
        val (ctx, vm) = newApp()
        val file = File.createTempFile("other", ".json").apply { writeText("""{"app":"other","settings":{"aspect":"fill"}}""") }
        // A JSON file whose app field differs is refused, and its settings are not applied.
        assertFalse(done { vm.importBackup(file, it) })
        assertEquals(emptyMap(), AppSettings.exportAll(ctx))
    }

    @Test
    fun `settings export only stored backed-up keys and import drops unknown ones`() {
        val (ctx, _) = newApp()
        with(AppSettings) {
            // The pin is stored through setPin but never exported. On import, "pin" and the
            // unknown "evil" key are dropped, and the old pin still checks.
            setPin(ctx, "1")
            set(ctx, SUBTITLE_SIZE, "large")
            assertEquals(mapOf(SUBTITLE_SIZE to "large"), exportAll(ctx))
            importAll(ctx, mapOf(ASPECT to "fill", "pin" to "x", "evil" to "1"))
            assertEquals(mapOf(SUBTITLE_SIZE to "large", ASPECT to "fill"), exportAll(ctx))
            assert(checkPin(ctx, "1") && !ctx.prefs.contains("evil"))
        }
    }

    @Test
    fun `a backup reads back as written and anything else throws`() {
        val b = BackupData(mapOf("lang" to "de"),
            listOf(PlaylistEntity(3, "P", "xtream", "http://h", "u", null, null)),
            listOf(ProfileEntity(2, "K", true)), listOf(FavoriteEntity(2, 3, "x")),
            listOf(CategoryFlag(3, "live", "N", FLAG_LOCKED)), listOf(CategoryPosition(3, "live", "N", 4)))
        assertEquals(b, Backup.read(Backup.write(b)))
        assertFailsWith<IllegalArgumentException> { Backup.read("""{"app":"other"}""") }
        // Text that is not JSON fails inside org.json rather than with the app check's
        // IllegalArgumentException.
        assertFailsWith<org.json.JSONException> { Backup.read("not json") }
    }
}
