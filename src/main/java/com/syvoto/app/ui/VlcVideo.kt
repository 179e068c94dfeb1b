package com.syvoto.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import com.sun.jna.Memory
import com.sun.jna.ptr.IntByReference
import java.util.concurrent.Executors
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.FilterMipmap
import org.jetbrains.skia.FilterMode
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import org.jetbrains.skia.MipmapMode
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode

/** Linear filtering without mipmaps, used when scaling the video picture to its area. */
internal val Smooth: SamplingMode = FilterMipmap(FilterMode.LINEAR, MipmapMode.NONE)

/**
 * A single embedded VLC video surface, fed through libVLC's video callbacks and
 * drawn by the Compose canvas like any other picture.
 *
 * libVLC calls the video callbacks (format, lock, display) from its own video
 * output threads, so the pixels are copied into a buffer there and only [frame],
 * which the drawing reads, is bumped to trigger a repaint. The player itself is
 * driven from the single [calls] worker.
 */
internal class VlcVideo(vlc: LibVlc, private val onEvent: (Event) -> Unit) {
    enum class Event { Playing, Failed, Finished, TracksReady }

    private val api = vlc.api
    private val instance = vlc.instance
    private val player = checkNotNull(api.libvlc_media_player_new(instance)) { "VLC player not created" }

    private val calls = Executors.newSingleThreadExecutor { Thread(it, "vlc").apply { isDaemon = true } }
    private val events = Executors.newSingleThreadExecutor { Thread(it, "vlc-events").apply { isDaemon = true } }

    /** Bumped once per delivered frame. Drawing reads it, so it repaints then. */
    val frame = mutableLongStateOf(0L)

    /** Playback position and length in milliseconds. */
    var currentPosition by mutableLongStateOf(0L)
        private set
    var duration by mutableLongStateOf(0L)
        private set
    var isPlaying by mutableStateOf(false)
        private set

    var volume by mutableIntStateOf(100)

    /** Width over height of the decoded picture, sample aspect ratio included. */
    var ratio by mutableFloatStateOf(0f)
        private set

    private var lastUrl: String? = null
    private var lastOptions = emptyArray<String>()

    // State shared with libVLC's video threads, exchanged under this lock.
    private val lock = Any()
    private var pixels = ByteArray(0)

    @Volatile
    private var buffer: Memory? = null
    private var bufferWidth = 0
    private var bufferHeight = 0

    // The picture size libVLC reports, which can be smaller than the buffer.
    private var shownWidth = 0
    private var shownHeight = 0

    /** Decides the picture format: RV32, tightly packed rows. */
    private val setup = LibVlcApi.FormatCallback { _, chroma, width, height, pitches, lines ->
        val w = width.getInt(0)
        val h = height.getInt(0)
        chroma.write(0, "RV32".toByteArray(), 0, 4)
        pitches.setInt(0, w * 4)
        lines.setInt(0, h)

        synchronized(lock) {
            buffer?.close()
            // RV32 uses 4 bytes per pixel with no row padding, so 1920x1080 needs 8,294,400 bytes.
            // The old buffer is closed under the lock so that drawing never reads freed memory.
            buffer = Memory(w.toLong() * 4 * h)
            bufferWidth = w
            bufferHeight = h
        }
        // This is the number of picture buffers prepared, and libVLC treats 0 as failure.
        1
    }

    private val cleanup = LibVlcApi.CleanupCallback {
        synchronized(lock) {
            buffer?.close()
            buffer = null
        }
    }

    /** Hands libVLC the buffer to decode the next picture into. */
    private val lockFrame = LibVlcApi.LockCallback { _, planes ->
        planes.setPointer(0, buffer)
        null
    }

    /** A picture is fully written: copy it out, and make the scene repaint. */
    private val display = LibVlcApi.DisplayCallback { _, _ ->
        synchronized(lock) {
            val source = buffer ?: return@DisplayCallback
            val size = source.size().toInt()
            // The array is only reallocated when the size changes, so frames of the same size
            // reuse it.
            if (pixels.size != size) pixels = ByteArray(size)
            source.read(0, pixels, 0, size)
        }
        // This is bumped outside the lock so that Compose's reaction never runs while the video
        // thread holds it.
        frame.longValue += 1
    }

    private val listener = LibVlcApi.EventCallback { event, _ ->
        val kind = event.getInt(0)
        // The event type is the first int, and the value that the handlers use is read at byte
        // offset 16.
        val value = event.getLong(16)
        // Runs inside libVLC's event dispatcher, so the handling is passed on to [events].
        events.execute { handle(kind, value) }
    }

    init {
        api.libvlc_video_set_format_callbacks(player, setup, cleanup)
        api.libvlc_video_set_callbacks(player, lockFrame, null, display, null)

        val manager = api.libvlc_media_player_event_manager(player)
        for (kind in listOf(
            LibVlcApi.PLAYING,
            LibVlcApi.PAUSED,
            LibVlcApi.STOPPED,
            LibVlcApi.END_REACHED,
            LibVlcApi.ERROR,
            LibVlcApi.TIME_CHANGED,
            LibVlcApi.LENGTH_CHANGED,
            LibVlcApi.VOUT,
        )) api.libvlc_event_attach(manager, kind, listener, null)
    }

    private fun handle(kind: Int, value: Long) {
        when (kind) {
            LibVlcApi.PLAYING -> {
                isPlaying = true
                onEvent(Event.Playing)
            }
            LibVlcApi.PAUSED,
            LibVlcApi.STOPPED -> isPlaying = false
            LibVlcApi.END_REACHED -> {
                isPlaying = false
                onEvent(Event.Finished)
            }
            LibVlcApi.ERROR -> {
                isPlaying = false
                onEvent(Event.Failed)
            }
            LibVlcApi.TIME_CHANGED -> currentPosition = value
            LibVlcApi.LENGTH_CHANGED -> duration = value
            // A value of zero means no video output exists, so no measurement is taken and
            // TracksReady is not reported.
            LibVlcApi.VOUT -> if (value.toInt() > 0) {
                // The picture's size and ratio are only known once it has output
                // at least once.
                calls.execute { measure() }
                onEvent(Event.TracksReady)
            }
        }
    }

    private fun measure() {
        val x = IntByReference()
        val y = IntByReference()
        // On failure or a zero size the ratio stays 0, and drawing then falls back to the buffer's
        // own width over height.
        if (api.libvlc_video_get_size(player, 0, x, y) != 0 || x.value <= 0 || y.value <= 0) return
        val media = api.libvlc_media_player_get_media(player)
        val sar = if (media != null) {
            val sampleRatio = api.sampleAspect(media)
            api.libvlc_media_release(media)
            sampleRatio
        } else 1f
        synchronized(lock) {
            shownWidth = x.value
            shownHeight = y.value
        }
        // For example, 720x576 with a sample ratio of 16/15 gives 720 * 1.0667 / 576 ≈ 1.33.
        ratio = x.value * sar / y.value
    }

    fun play(url: String, options: Array<String>, startAtMs: Long) {
        lastUrl = url
        lastOptions = options
        // These are reset right away so that the UI does not show the previous media's length or
        // ratio while the new one opens.
        ratio = 0f
        currentPosition = startAtMs
        duration = 0

        // libVLC takes the start time in seconds, so 90500 ms becomes ":start-time=90.5". No
        // option is added for a start at zero.
        val all = if (startAtMs > 0) options + ":start-time=${startAtMs / 1000.0}" else options
        calls.execute {
            // If the media cannot be created, the player is left untouched and only Failed is
            // reported.
            val media = api.libvlc_media_new_location(instance, utf8(url)) ?: return@execute onEvent(Event.Failed)
            for (option in all) api.libvlc_media_add_option(media, utf8(option))
            api.libvlc_media_player_set_media(player, media)
            api.libvlc_media_release(media) // the player keeps its own reference
            api.libvlc_media_player_play(player)
        }
    }

    /** Plays the last URL again, from the current position once the length is known. */
    fun restart() {
        val url = lastUrl ?: return
        // A zero duration means the length was never reported, so the stream is restarted from the
        // beginning rather than at a position that may not be seekable.
        play(url, lastOptions, if (duration > 0) currentPosition else 0)
    }

    fun stop() {
        lastUrl = null
        calls.execute { api.libvlc_media_player_stop(player) }
    }

    fun togglePause() {
        calls.execute { api.libvlc_media_player_pause(player) }
    }

    fun seekTo(ms: Long) {
        currentPosition = ms
        calls.execute { api.libvlc_media_player_set_time(player, ms) }
    }

    fun applyVolume(value: Int) {
        volume = value
        calls.execute { api.libvlc_audio_set_volume(player, value) }
    }

    fun audioTracks(): List<Track> =
        api.readTracks(api.libvlc_audio_get_track_description(player))
            .filter { it.first >= 0 }
            .map { Track(it.first, it.second) }

    fun audioTrack(): Int = api.libvlc_audio_get_track(player)

    fun setAudioTrack(id: Int) = calls.execute { api.libvlc_audio_set_track(player, id) }

    fun subtitleTracks(): List<Track> =
        api.readTracks(api.libvlc_video_get_spu_description(player))
            .filter { it.first >= 0 }
            .map { Track(it.first, it.second) }

    fun subtitleTrack(): Int = api.libvlc_video_get_spu(player)

    fun setSubtitleTrack(id: Int) = calls.execute { api.libvlc_video_set_spu(player, id) }

    /** Runs [action] on the player worker. */
    fun later(action: () -> Unit) {
        calls.execute(action)
    }

    fun release() {
        calls.execute {
            api.libvlc_media_player_stop(player)
            api.libvlc_media_player_release(player)
            // The stop above still hands its Stopped event to [events], so it ends only now.
            events.shutdown()
        }
        // Tasks that are already queued still run after shutdown, so the stop and release above
        // are carried out before the worker ends.
        calls.shutdown()
    }

    /**
     * Draws the picture into this scene's canvas. [aspect] `16:9` and `4:3` force
     * that ratio, `fill` covers the whole area, anything else follows the picture.
     */
    fun DrawScope.drawTo(aspect: String) {
        synchronized(lock) {
            // A zero width means no format has been negotiated yet, so there is no picture to
            // draw.
            if (bufferWidth == 0) return
            // The part of the buffer that holds the picture.
            val w = (if (shownWidth in 1..bufferWidth) shownWidth else bufferWidth).toFloat()
            val h = (if (shownHeight in 1..bufferHeight) shownHeight else bufferHeight).toFloat()

            val pictureRatio = when (aspect) {
                "16:9" -> 16f / 9f
                "4:3" -> 4f / 3f
                else -> if (ratio > 0f) ratio else w / h
            }
            val area = size.width / size.height
            // Fits the picture inside the area, or with "fill" makes it cover the area.
            val fitWidth = (pictureRatio > area) != (aspect == "fill")
            val dw = if (fitWidth) size.width else size.height * pictureRatio
            val dh = if (fitWidth) size.width / pictureRatio else size.height
            // The buffer can be resized by the format callback before the display callback has
            // copied a picture of the new size, so a short pixel array means there is nothing to
            // draw yet.
            if (pixels.size < bufferWidth * 4 * bufferHeight) return // first frame not here yet
            val image = Image.makeRaster(
                ImageInfo(bufferWidth, bufferHeight, ColorType.BGRA_8888, ColorAlphaType.OPAQUE),
                pixels,
                bufferWidth * 4,
            )
            // Only the top-left shown region of the buffer is used as the source, so any padding
            // rows or columns in a larger buffer are never drawn.
            val sourceRect = Rect.makeWH(w, h)
            val dx = (size.width - dw) / 2
            val dy = (size.height - dh) / 2
            drawContext.canvas.nativeCanvas.drawImageRect(image, sourceRect, Rect.makeXYWH(dx, dy, dw, dh), Smooth, Paint(), true)
            // The raster image is closed after every draw, so each frame builds a fresh one.
            image.close()
        }
    }
}
