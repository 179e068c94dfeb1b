/*
 * Checks that favourites, recents and watch progress are kept apart per profile, and that profiles
 * are added, edited, selected and deleted through MainViewModel. Three helpers here also serve the
 * other test files. await blocks on a flow until a value matches. item fetches one title from the
 * active playlists' search. rows counts one profile's rows in a table directly in the database.
 */
package com.syvoto.app.ui

import androidx.room.useReaderConnection
import com.syvoto.app.StandIns
import com.syvoto.app.addLoaded
import com.syvoto.app.data.ProfileEntity
import com.syvoto.app.data.WatchProgress
import com.syvoto.app.newApp
import com.syvoto.app.waitUntil
import kotlin.test.assertEquals
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

/**
 * withTimeout makes a flow that never matches fail after 20 s instead of hanging the test.
 */
internal fun <T> Flow<T>.await(cond: (T) -> Boolean): T = runBlocking { withTimeout(20_000) { first(cond) } }
/**
 * The search is limited to one row, and single() fails the test when nothing is found.
 */
internal fun MainViewModel.item(kind: String, name: String) =
    runBlocking { repo.dao.search(active.value.map { it.id }, kind, name, true, 1).single() }
internal fun MainViewModel.rows(table: String, profile: Long) = runBlocking {
    repo.db.useReaderConnection { c -> c.usePrepared("SELECT COUNT(*) FROM $table WHERE profileId = $profile") { it.step(); it.getLong(0) } }
}

class ProfilesTest {
    @Test
    fun `each profile keeps its own favourites, recents and progress, and is added and edited`() {
        val (_, vm) = newApp()
        vm.addLoaded(StandIns.xtream())
        vm.openSection("movie")
        val movie = vm.item("movie", "Fast Lane")
        vm.toggleFavorite(movie)
        vm.play(movie)
        vm.saveProgress(movie, null, 60_000, 100_000)
        // Profile 1 must show one of each before the second profile exists, so the later return to
        // it has rows to find.
        waitUntil { vm.favoriteCount.value == 1 && vm.recentCount.value == 1 && vm.continueWatching.value.size == 1 }
        vm.addProfile("Kid", true)
        val kid = vm.profiles.await { it.size == 2 }.last()
        vm.selectProfile(kid.id)
        // Waits until the new profile is active and shows none of profile 1's rows.
        waitUntil { vm.activeProfile.value == kid && vm.favoriteCount.value + vm.recentCount.value == 0 && vm.continueWatching.value.isEmpty() }
        vm.updateProfile(kid.copy(name = "Teen", kids = false))
        vm.activeProfile.await { it == kid.copy(name = "Teen", kids = false) }
        // Back on profile 1, its favourite, recent and progress are visible again.
        vm.selectProfile(1)
        waitUntil { vm.favoriteCount.value == 1 && vm.recentCount.value == 1 && vm.continueWatching.value.size == 1 }
    }

    @Test
    fun `deleting a profile clears only its rows and moves the session off it`() {
        val (_, vm) = newApp()
        val dao = vm.repo.dao
        // Writes one favourite, one recent and one progress row after setProfile(p), so the rows
        // belong to profile p.
        fun fill(p: Long) = runBlocking {
            dao.setProfile(p); dao.addFavorite(1, "u"); dao.addRecent("u", 1)
            vm.repo.saveProgress(WatchProgress("u", 1, "movie", "t", null, null, 1, 2, false, 1))
        }
        fill(1)
        val (p2, p3) = runBlocking { listOf("B", "C").map { dao.insertProfile(ProfileEntity(name = it, kids = false)) } }
        fill(p2)
        runBlocking { vm.deleteProfile(p3).join() }
        // p3 was never the session's profile, so deleting it leaves the session on p2, where the
        // last fill switched it.
        assertEquals(p2, runBlocking { dao.profileId() })
        runBlocking { vm.deleteProfile(p2).join() }
        // Deleting the current profile moves the session to profile 1.
        assertEquals(1L, runBlocking { dao.profileId() })
        assertEquals(listOf(1L), runBlocking { dao.allProfiles().map { it.id } })
        for (t in listOf("favorites", "recents", "progress")) {
            // Profile 1 keeps its rows while p2's are gone, so the delete touched only the deleted
            // profile.
            assertEquals(1, vm.rows(t, 1), t); assertEquals(0, vm.rows(t, p2), t)
        }
    }
}
