package com.syvoto.app.ui

import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Pointer
import com.sun.jna.StringArray
import com.sun.jna.ptr.IntByReference

/**
 * JNA bindings for libvlc.
 *
 * Video is received through the *callback* (vmem) API: frames are decoded
 * into a buffer handed out by [LockCallback].
 *
 * Every signature here mirrors the libvlc C API. Opaque handles
 * ([libvlc_instance_t], [libvlc_media_t], [libvlc_media_player_t]) are
 * passed as [Pointer]s.
 */
@Suppress("FunctionName")
interface LibVlcApi : Library {

    // --- Instance ---------------------------------------------------------
    fun libvlc_new(argc: Int, argv: StringArray?): Pointer?

    // --- Media ------------------------------------------------------------
    fun libvlc_media_new_location(instance: Pointer, mrl: Pointer): Pointer?
    fun libvlc_media_add_option(media: Pointer, option: Pointer)
    /**
     * The media handle is reference counted, so each handle obtained here is released once with
     * this call.
     */
    fun libvlc_media_release(media: Pointer)
    /** Fills [tracks] with the media's elementary stream array and returns
     *  its count; release it with [libvlc_media_tracks_release]. */
    fun libvlc_media_tracks_get(media: Pointer, tracks: com.sun.jna.ptr.PointerByReference): Int
    /**
     * The count must be the value returned by libvlc_media_tracks_get for the same array.
     */
    fun libvlc_media_tracks_release(tracks: Pointer, count: Int)

    // --- Player -----------------------------------------------------------
    fun libvlc_media_player_new(instance: Pointer): Pointer?
    fun libvlc_media_player_release(player: Pointer)
    fun libvlc_media_player_set_media(player: Pointer, media: Pointer)
    /**
     * The returned media carries its own reference, which the caller releases with
     * libvlc_media_release.
     */
    fun libvlc_media_player_get_media(player: Pointer): Pointer?
    fun libvlc_media_player_play(player: Pointer): Int
    fun libvlc_media_player_pause(player: Pointer)
    fun libvlc_media_player_stop(player: Pointer)
    fun libvlc_media_player_set_time(player: Pointer, time: Long)

    // --- Events -----------------------------------------------------------
    fun libvlc_media_player_event_manager(player: Pointer): Pointer
    /**
     * The callback object must stay strongly reachable for as long as the player can fire events,
     * or JNA may free the native stub while libVLC still calls it.
     */
    fun libvlc_event_attach(
        manager: Pointer,
        type: Int,
        callback: EventCallback,
        data: Pointer?,
    ): Int

    // --- Video (callback/vmem sink) ---------------------------------------
    fun libvlc_video_set_callbacks(
        player: Pointer,
        lock: LockCallback,
        unlock: UnlockCallback?,
        display: DisplayCallback,
        opaque: Pointer?,
    )
    /**
     * Call this before playback starts, because the format setup only runs when the video output
     * is created.
     */
    fun libvlc_video_set_format_callbacks(
        player: Pointer,
        setup: FormatCallback,
        cleanup: CleanupCallback?,
    )
    /**
     * The num argument selects the video output; 0 means the first one.
     */
    fun libvlc_video_get_size(player: Pointer, num: Int, px: IntByReference, py: IntByReference): Int
    fun libvlc_video_get_spu(player: Pointer): Int
    fun libvlc_video_set_spu(player: Pointer, id: Int): Int
    /**
     * The returned list is released with libvlc_track_description_list_release, which readTracks
     * does.
     */
    fun libvlc_video_get_spu_description(player: Pointer): Pointer?
    fun libvlc_audio_set_volume(player: Pointer, volume: Int): Int

    // --- Audio tracks -----------------------------------------------------
    fun libvlc_audio_get_track(player: Pointer): Int
    fun libvlc_audio_set_track(player: Pointer, id: Int): Int
    /**
     * Same ownership rule as the subtitle description list.
     */
    fun libvlc_audio_get_track_description(player: Pointer): Pointer?
    fun libvlc_track_description_list_release(list: Pointer)

    // --- Callback types ---------------------------------------------------
    fun interface LockCallback : Callback {
        /** Return a writable pointer to [planes] for libVLC to decode into. */
        operator fun invoke(opaque: Pointer?, planes: Pointer): Pointer?
    }

    /**
     * Planes points to the same array that LockCallback filled in.
     */
    fun interface UnlockCallback : Callback {
        operator fun invoke(opaque: Pointer?, picture: Pointer?, planes: Pointer)
    }

    /**
     * Picture is the value returned by LockCallback for this frame.
     */
    fun interface DisplayCallback : Callback {
        operator fun invoke(opaque: Pointer?, picture: Pointer?)
    }

    /**
     * Runs when the video output closes, pairing with a successful FormatCallback.
     */
    fun interface CleanupCallback : Callback {
        operator fun invoke(opaque: Pointer?)
    }

    fun interface EventCallback : Callback {
        operator fun invoke(event: Pointer, data: Pointer?)
    }

    /**
     * Format setup. The pointer arguments are in/out values the callback
     * may rewrite; libVLC then sizes its planes from what is written back:
     *  - [chroma] is a `char[4]` fourcc
     *  - [width] / [height] point to `unsigned` dimensions
     *  - [pitches] / [lines] are `unsigned[3]` (one per plane)
     */
    fun interface FormatCallback : Callback {
        /**
         * The returned value is the number of picture buffers to allocate; returning 0 makes
         * libVLC abort video output.
         */
        operator fun invoke(
            opaque: Pointer,
            chroma: Pointer,
            width: Pointer,
            height: Pointer,
            pitches: Pointer,
            lines: Pointer,
        ): Int
    }

    /**
     * These ids must match libvlc_event_e in the linked libvlc build; the numbering differs
     * between major versions.
     */
    companion object {
        // Event ids from enum libvlc_event_e
        const val END_REACHED = 0x109
        const val ERROR = 0x10A
        const val LENGTH_CHANGED = 0x111
        const val TIME_CHANGED = 0x10B
        const val PLAYING = 0x104
        // Video output became available (player started rendering frames).
        const val VOUT = 0x112

        // enum libvlc_track_type_t
        const val TRACK_VIDEO = 1

        const val STOPPED = 0x106
        const val PAUSED = 0x105
    }
}
