package com.syvoto.app.ui

import com.syvoto.app.StandIns
import com.syvoto.app.newApp
import com.syvoto.app.waitUntil
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class CloudTest {
    /**
     * syncCloud works in the background, so each sync waits until cloudBusy clears before anything
     * is checked.
     */
    private fun MainViewModel.sync() { syncCloud(); waitUntil { !cloudBusy.value } }

    @Test
    fun `a sync shows the device and loads the assigned playlists, again without copies, and a new key replaces the key`() {
        val (_, vm) = newApp()
        vm.sync()
        assertFalse(vm.cloudFailed.value)
        val dev = vm.cloudDevice.value!!
        // Reads the refreshed_<id> preference as the playlist's last refresh time, with 0 meaning
        // never.
        val stamp = { id: Long -> vm.repo.prefs.getLong("refreshed_$id", 0L) }
        waitUntil { vm.playlists.value.map { it.name } == listOf("Demo Xtream", "Demo M3U") }
        val ids = vm.playlists.value.map { it.id }
        waitUntil { ids.all { stamp(it) > 0 } && vm.active.value.map { it.id } == ids }
        // Each assigned playlist loads 6 live channels, 5 movies and 2 series.
        ids.forEach { assertEquals("live:6 movie:5 series:2", vm.kindCounts(it)) }
        // A second sync keeps the local name and adds nothing.
        runBlocking { vm.repo.dao.setName(ids[0], "Mine") }
        // t is taken before the second sync, so stamps at or after t prove that both playlists
        // were refreshed again.
        val t = System.currentTimeMillis()
        vm.sync()
        waitUntil { ids.all { stamp(it) >= t } }
        assertEquals(listOf("Mine", "Demo M3U"), vm.playlists.value.map { it.name })
        // newCloudKey returns a job; joining it waits until the new key is stored.
        runBlocking { vm.newCloudKey().join() }
        assertEquals(dev.id, vm.cloudDevice.value!!.id)
        assertNotEquals(dev.key, vm.cloudDevice.value!!.key)
    }

    @Test
    fun `with the cloud down the card reads offline`() {
        val (_, vm) = newApp()
        StandIns.withCloudDown {
            vm.sync()
            assertTrue(vm.cloudFailed.value)
            assertNull(vm.cloudDevice.value)
        }
    }
}
