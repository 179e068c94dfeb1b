/*
 * Opens a new database file in a JUnit temp folder and compares Room's stored identity hash
 * against a fixed value, so any schema change fails here. It also checks that a fresh database
 * already holds profile 1 and a session that points at it.
 */
package com.syvoto.app.data

import androidx.room.useReaderConnection
import java.nio.file.Path
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DbTest {
    @Test
    fun `opens with the first commit's schema and seeds profile 1 and the session`(@TempDir dir: Path) = runBlocking {
        val db = openDb(dir.resolve("t.db").toFile())
        val hash = db.useReaderConnection { c ->
            c.usePrepared("SELECT identity_hash FROM room_master_table") { it.step(); it.getText(0) }
        }
        assertEquals("364609c7f32b10203681f8d9a161079d", hash)
        assertEquals(listOf(ProfileEntity(1, "Profile 1", false)), db.dao().allProfiles())
        assertEquals(1L, db.dao().profileId())
        db.close()
    }
}
