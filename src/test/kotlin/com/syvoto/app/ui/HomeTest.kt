package com.syvoto.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import com.syvoto.app.R
import com.syvoto.app.StandIns
import com.syvoto.app.newApp
import com.syvoto.app.painterResource
import com.syvoto.app.waitUntil
import kotlin.test.assertEquals
import org.jetbrains.skia.Bitmap
import org.junit.jupiter.api.Test

class HomeTest {
    @Test
    fun `a refused login shows the provider's error`() {
        val (_, vm) = newApp()
        vm.addPlaylist(StandIns.xtream().copy(password = "wrong"))
        waitUntil { vm.error.value != null }
        assertEquals("HTTP 401", vm.error.value)
    }

    @Test
    fun `an icon drawn again with another id shows that icon`() {
        // The id lives in Compose state, so changing it makes the scene compose again.
        var id by mutableStateOf(R.drawable.ic_nav_live)
        val scene = ImageComposeScene(24, 24) { Image(painterResource(id), null, Modifier.fillMaxSize()) }
        // Renders the scene and reads the centre pixel as an ARGB int.
        fun centre() = Bitmap.makeFromImage(scene.render()).getColor(12, 12)
        try {
            assertEquals(0xFFEF5350.toInt(), centre())
            // The change is applied in a mutable snapshot so that the next render sees it.
            Snapshot.withMutableSnapshot { id = R.drawable.ic_copy }
            assertEquals(0xFF90CAF9.toInt(), centre())
        } finally {
            scene.close()
        }
    }
}
