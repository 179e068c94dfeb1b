/*
 * Runs playback through a real libVLC instance on clips from the StandIns server, then checks how
 * the view model explains a failed stream and rewrites live addresses for the stream format
 * setting. The libVLC test has no direct state to read, so it collects VlcVideo events in a
 * CopyOnWriteArrayList, because the callback may add to it from another thread. Every check on
 * playback state polls with waitUntil instead of reading the state once.
 */
package com.syvoto.app.ui

import com.syvoto.app.AppSettings
import com.syvoto.app.R
import com.syvoto.app.StandIns
import com.syvoto.app.addLoaded
import com.syvoto.app.data.withStreamFormat
import com.syvoto.app.newApp
import com.syvoto.app.waitUntil
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

class PlayerTest {
    /**
     * A getter, so the address is built from StandIns.iptv each time it is read, not once when the
     * test object is made.
     */
    private val movie get() = "${StandIns.iptv}/movie/demo/demo/201.mp4"

    @Test
    fun `libVLC plays the clip with frames, length and seeking, and fails on a missing stream`() {
        val events = CopyOnWriteArrayList<VlcVideo.Event>()
        // The dummy audio output lets the clip play without a sound device. Each event is appended
        // to the list that the waits below read.
        val video = VlcVideo(LibVlc.load(listOf("--aout=adummy", "--no-video-title-show"))) { events += it }
        try {
            video.play(movie, emptyArray(), 0)
            // Waits for a Playing event, a frame count above zero and a known duration all at
            // once, so the length check below cannot race the start of playback.
            waitUntil(15_000) { VlcVideo.Event.Playing in events && video.frame.longValue > 0 && video.duration > 0 }
            // The clip lasts about a minute. One second of slack on either side allows for how the
            // length is rounded.
            assertTrue(video.duration in 59_000..61_000, "${video.duration}")
            video.seekTo(30_000)
            // Only libVLC's own time reports go past the seek target.
            waitUntil(15_000) { video.currentPosition in 30_001..45_000 }
            // Clearing the list here means the Failed check below can only be met by the second
            // address, not by an event left over from the first clip.
            events.clear()
            video.play("${StandIns.iptv}/live/demo/demo/199.ts", emptyArray(), 0)
            waitUntil(15_000) { VlcVideo.Event.Failed in events }
        } finally {
            video.release()
        }
    }

    @Test
    fun `a failed stream is explained by the expiry, else by what its address answers`() {
        val (_, old) = newApp()
        old.addLoaded(StandIns.xtream("old"))
        // playbackError answers error_expired from the playlist's expiry, so the expiry must be
        // loaded before that check runs.
        waitUntil { old.current.value?.expiresAt != null }
        val (_, vm) = newApp()
        // Binding port 0 takes a free port, and closing the socket at once leaves an address that
        // refuses connections. That refused connection is the case that must map to error_network.
        val closed = ServerSocket(0).use { it.localPort }
        val live = "${StandIns.iptv}/live/demo"
        runBlocking {
            assertEquals(R.string.error_expired, playbackError(old, movie))
            assertEquals(R.string.error_not_found, playbackError(vm, "$live/demo/199.ts"))
            assertEquals(R.string.error_denied, playbackError(vm, "$live/wrong/101.ts"))
            assertEquals(R.string.error_network, playbackError(vm, "http://127.0.0.1:$closed/101.ts"))
            // Here the movie address itself answers, so the failure is put down to the stream's
            // format.
            assertEquals(R.string.error_format, playbackError(vm, movie))
        }
    }

    @Test
    fun `the stream format setting rewrites live Xtream addresses only`() {
        val (ctx, vm) = newApp()
        vm.addLoaded(StandIns.xtream())
        waitUntil { vm.channels.value.isNotEmpty() }
        // The URL as it is stored for the first live channel. The lines below pass it through
        // streamUrl under each setting.
        val stored = vm.channels.value[0].channel.url
        val live = "${StandIns.iptv}/live/demo/demo/101"
        runBlocking {
            // With no setting stored, a live Xtream address comes out as .m3u8.
            assertEquals("$live.m3u8", vm.streamUrl(stored))
            AppSettings.set(ctx, AppSettings.STREAM_FORMAT, "ts")
            assertEquals("$live.ts", vm.streamUrl(stored))
            AppSettings.set(ctx, AppSettings.STREAM_FORMAT, "hls")
            // The rewrite also works from .ts back to .m3u8, so the result depends on the setting,
            // whatever extension was stored.
            assertEquals("$live.m3u8", vm.streamUrl(stored.replace(".m3u8", ".ts")))
        }
        // withStreamFormat leaves a movie address, and an address outside the Xtream live layout,
        // as they are.
        assertEquals(movie, withStreamFormat(movie, "ts"))
        assertEquals("http://h/x/live.ts", withStreamFormat("http://h/x/live.ts", "hls"))
    }
}
