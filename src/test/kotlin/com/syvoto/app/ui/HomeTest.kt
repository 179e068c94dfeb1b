package com.syvoto.app.ui

import com.syvoto.app.StandIns
import com.syvoto.app.newApp
import com.syvoto.app.waitUntil
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class HomeTest {
    @Test
    fun `a refused login shows the provider's error`() {
        val (_, vm) = newApp()
        vm.addPlaylist(StandIns.xtream().copy(password = "wrong"))
        waitUntil { vm.error.value != null }
        assertEquals("HTTP 401", vm.error.value)
    }
}
