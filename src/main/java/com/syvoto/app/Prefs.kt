/*
 * Keeps string, long and boolean settings in a map mirrored to a JSON file. The map is read once
 * at construction; reads and commits all lock on the map, and each commit rewrites the whole file.
 * Changes are staged in an Editor and take effect only when apply() runs.
 */
package com.syvoto.app

import java.io.File
import org.json.JSONObject

class Prefs(private val file: File) {
    /**
     * Any failure to read or parse the file, such as a missing file, starts with an empty map.
     */
    private val values: MutableMap<String, Any> = try {
        JSONObject(file.readText()).toMap().toMutableMap()
    } catch (_: Throwable) {
        HashMap()
    }

    fun getAll(): Map<String, Any?> = synchronized(values) { values.toMap() }
    fun contains(key: String): Boolean = synchronized(values) { values.containsKey(key) }
    fun getString(key: String, default: String?): String? = synchronized(values) { values[key] as? String ?: default }
    /**
     * Accepts any Number because parsed JSON may give an Integer: a stored 5 comes back as 5L
     * rather than the default.
     */
    fun getLong(key: String, default: Long): Long = synchronized(values) { (values[key] as? Number)?.toLong() ?: default }
    fun getBoolean(key: String, default: Boolean): Boolean = synchronized(values) { values[key] as? Boolean ?: default }

    fun edit(): Editor = Editor()

    inner class Editor {
        // Kept in call order, so a later put or remove of the same key wins on apply.
        private val changes = mutableListOf<Pair<String, Any?>>()

        fun putString(key: String, value: String?): Editor = apply { changes += key to value }
        fun putLong(key: String, value: Long): Editor = apply { changes += key to value }
        fun putBoolean(key: String, value: Boolean): Editor = apply { changes += key to value }
        fun remove(key: String): Editor = apply { changes += key to null }

        fun apply() {
            synchronized(values) {
                // A null value removes the key, so putString(key, null) acts like remove.
                changes.forEach { (key, value) -> if (value == null) values.remove(key) else values[key] = value }
                // The file is written under the lock too, so an older snapshot never overwrites a
                // newer one.
                file.writeText(JSONObject(values).toString(2))
            }
        }
    }
}
