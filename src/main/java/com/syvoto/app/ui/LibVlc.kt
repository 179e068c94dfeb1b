package com.syvoto.app.ui

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.Platform
import com.sun.jna.Pointer
import com.sun.jna.StringArray
import java.io.File

/** A started libVLC: its bindings and the instance handle. */
class LibVlc(val api: LibVlcApi, val instance: Pointer) {
    companion object {
        fun load(options: List<String>): LibVlc {
            if (Platform.isWindows()) {
                // A libvlc shipped next to the program: load it and point VLC at its plugins.
                val exeDir = ProcessHandle.current().info().command().orElse(null)?.let { File(it).parentFile }
                listOfNotNull(exeDir, File(System.getProperty("user.dir")))
                    .firstOrNull { File(it, "libvlc.dll").isFile }?.let { dir ->
                        Native.load("msvcrt", MsvcRt::class.java)._putenv("VLC_PLUGIN_PATH=${dir.path}")
                        NativeLibrary.addSearchPath("vlc", dir.path)
                    }
            }
            val api = Native.load("vlc", LibVlcApi::class.java)
            val instance = api.libvlc_new(options.size, StringArray(options.toTypedArray()))
                ?: error("libVLC could not start")
            return LibVlc(api, instance)
        }
    }
}

/**
 * JNA Memory does not zero the spare byte, so the terminator is written explicitly. An empty
 * string gives one byte holding 0.
 */
fun utf8(text: String): Memory {
    val bytes = text.toByteArray(Charsets.UTF_8)
    return Memory(bytes.size + 1L).apply {
        write(0, bytes, 0, bytes.size)
        setByte(bytes.size.toLong(), 0)
    }
}

/**
 * Walks a `libvlc_track_description_t` linked list (`{int id; char* name;
 * next*}`) and releases it. Field offsets are derived from
 * [Native.POINTER_SIZE].
 */
fun LibVlcApi.readTracks(list: Pointer?): List<Pair<Int, String>> {
    // A null list means no tracks, and there is nothing to release.
    if (list == null) return emptyList()
    val out = mutableListOf<Pair<Int, String>>()
    var cur: Pointer? = list
    while (cur != null) {
        val id = cur.getInt(0)
        // A null name pointer maps to "", so every node still yields an entry.
        val name = cur.getPointer(Native.POINTER_SIZE.toLong())?.getString(0, "UTF-8") ?: ""
        out.add(id to name)
        // On 64-bit the next pointer sits at 16, after the 4-byte id, 4 bytes of padding and the
        // 8-byte name.
        cur = cur.getPointer(2L * Native.POINTER_SIZE)
    }
    // The list is released only after all names are copied into Kotlin strings.
    libvlc_track_description_list_release(list)
    return out
}

/**
 * Returns the sample aspect ratio (num/den) of the media's first video
 * track that has video details, or 1.0 if unknown.
 */
fun LibVlcApi.sampleAspect(media: Pointer): Float {
    val ref = com.sun.jna.ptr.PointerByReference()
    val count = libvlc_media_tracks_get(media, ref)
    // When count is not positive, no array is released.
    if (count <= 0) return 1f
    try {
        val arr = ref.value
        for (i in 0 until count) {
            val track = arr.getPointer(i.toLong() * Native.POINTER_SIZE) ?: continue
            // libvlc_media_track_t: i_type @12, video details pointer @24
            // {i_sar_num @+8, i_sar_den @+12}.
            if (track.getInt(12) == LibVlcApi.TRACK_VIDEO) {
                val v = track.getPointer(24) ?: continue
                val num = v.getInt(8)
                val den = v.getInt(12)
                // A zero or negative part falls back to square pixels; for example 4 and 3 give
                // 1.333.
                return if (num > 0 && den > 0) num.toFloat() / den else 1f
            }
        }
    } finally {
        // This also runs when the function returns early from inside the loop.
        libvlc_media_tracks_release(ref.value, count)
    }
    return 1f
}
