package com.syvoto.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

/** A desktop stand-in for android.content.Context, just enough for the shared code. */
class Context {
    /**
     * The pok.data property overrides the location; otherwise APPDATA is used, then the home
     * directory, under "SyvoTo".
     */
    val dir: File = run {
        val base = System.getProperty("pok.data")?.let { File(it) }
            ?: File(System.getenv("APPDATA") ?: System.getProperty("user.home"), "SyvoTo")
        // mkdirs guarantees the directory exists before the settings file is opened.
        base.apply { mkdirs() }
    }

    /**
     * Every name passed to getSharedPreferences shares this single file.
     */
    val prefs = Prefs(File(dir, "settings.json"))

    /** Bumped by recreate() to emulate Activity.recreate(). */
    val revision: MutableIntState = mutableIntStateOf(0)

    fun file(name: String) = File(dir, name)

    // Mirrors android.content.Context.getSharedPreferences; name and mode are ignored.
    fun getSharedPreferences(name: String, mode: Int): Prefs = prefs

    /** android.content.Context.getString(R.string.x, args) resolves against the active language. */
    fun getString(resId: Int, vararg args: Any): String = Strings.get(resId, *args)

    class Resources {
        /** R.plurals resolution, e.g. "1 file" / "2 files". */
        fun getQuantityString(resId: Int, quantity: Int, vararg args: Any): String =
            Strings.plural(resId, quantity, *args)
    }

    val resources = Resources()

    /**
     * Incrementing revision prompts readers of that state to rebuild, which stands in for
     * recreating the activity.
     */
    fun recreate() { revision.intValue++ }

    class Files {
        /**
         * Both methods always return a stream or throw; null is never returned.
         */
        fun openOutputStream(uri: File): OutputStream? = FileOutputStream(uri)
        fun openInputStream(uri: File): InputStream? = FileInputStream(uri)
    }

    /** android.content.Context.getContentResolver(); the desktop "uris" are plain Files. */
    val contentResolver = Files()

    val applicationContext: Context get() = this

    companion object {
        const val MODE_PRIVATE = 0
    }
}
