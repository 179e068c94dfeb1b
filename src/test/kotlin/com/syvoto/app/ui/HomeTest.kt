package com.syvoto.app.ui

import com.syvoto.app.StandIns
import com.syvoto.app.addLoaded
import com.syvoto.app.newApp
import com.syvoto.app.waitUntil
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class HomeTest {
    @Test
    fun `an added login loads and home shows its playlist and expiry`() {
        val (_, vm) = newApp()
        val id = vm.addLoaded(StandIns.xtream())
        waitUntil { vm.current.value?.id == id && vm.current.value?.expiresAt != null }
        assertNull(vm.error.value)
        val days = (vm.current.value!!.expiresAt!! - System.currentTimeMillis()) / 86_400_000.0
        assertTrue(days in 29.0..30.0, "expires in $days days")
        assertEquals(0, vm.status.value)
    }

    @Test
    fun `a refused login shows the provider's error`() {
        val (_, vm) = newApp()
        vm.addPlaylist(StandIns.xtream().copy(password = "wrong"))
        waitUntil { vm.error.value != null }
        assertEquals("HTTP 401", vm.error.value)
    }
}
