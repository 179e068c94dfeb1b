/*
 * Stores string settings, a welcome flag and a hashed PIN in one preferences store, filling in
 * defaults on read. exportAll and importAll copy only BACKED_UP keys, so the welcome flag and PIN
 * are left out of backups.
 */
package com.syvoto.app

import java.security.MessageDigest

object AppSettings {
    const val SUBTITLE_SIZE = "subtitle_size"
    const val STREAM_FORMAT = "stream_format"
    const val BUFFER_SIZE = "buffer_size"
    const val ASPECT = "aspect"
    const val AUDIO_LANGUAGE = "audio_language"
    const val SUBTITLES_ON = "subtitles_on"
    const val SUBTITLE_LANGUAGE = "subtitle_language"
    const val AUTO_REFRESH = "auto_refresh"
    const val CONTINUE_WATCHING = "continue_watching"

    const val DEFAULT_SUBTITLE_SIZE = "medium"
    const val DEFAULT_STREAM_FORMAT = "default"
    const val DEFAULT_BUFFER_SIZE = "medium"
    const val DEFAULT_ASPECT = "fit"
    const val DEFAULT_AUTO_REFRESH = "daily"
    const val DEFAULT_CONTINUE_WATCHING = "off"

    /**
     * Context ignores the name and mode, so this is the same store that AppLocale writes "lang"
     * into.
     */
    private fun prefs(ctx: Context) = ctx.getSharedPreferences("syvoto", Context.MODE_PRIVATE)

    fun get(ctx: Context, key: String, default: String) = prefs(ctx).getString(key, default) ?: default
    fun set(ctx: Context, key: String, value: String) { prefs(ctx).edit().putString(key, value).apply() }

    private val BACKED_UP = listOf(
        CONTINUE_WATCHING, SUBTITLE_SIZE, STREAM_FORMAT, BUFFER_SIZE,
        ASPECT, AUDIO_LANGUAGE, SUBTITLES_ON, SUBTITLE_LANGUAGE, AUTO_REFRESH,
        "lang",
    )

    fun exportAll(ctx: Context): Map<String, String> =
        BACKED_UP.mapNotNull { k -> prefs(ctx).getString(k, null)?.let { k to it } }.toMap()

    fun importAll(ctx: Context, values: Map<String, String>) {
        val e = prefs(ctx).edit()
        // Keys not in BACKED_UP are dropped; listed keys overwrite the current values.
        values.filterKeys { it in BACKED_UP }.forEach { (k, v) -> e.putString(k, v) }
        e.apply()
    }

    /**
     * Any other name, including the default "medium", gives 1.0.
     */
    fun subtitleScale(ctx: Context): Float = when (get(ctx, SUBTITLE_SIZE, DEFAULT_SUBTITLE_SIZE)) {
        "small" -> 0.8f
        "large" -> 1.3f
        "xlarge" -> 1.6f
        else -> 1.0f
    }

    /**
     * Gives 64 lowercase hex characters, two for each digest byte.
     */
    private fun hash(pin: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(pin.toByteArray())
            .joinToString("") { "%02x".format(it) }

    fun welcomed(ctx: Context) = prefs(ctx).getBoolean("welcomed", false)
    fun setWelcomed(ctx: Context) = prefs(ctx).edit().putBoolean("welcomed", true).apply()

    fun hasPin(ctx: Context) = prefs(ctx).contains("pin")
    fun setPin(ctx: Context, pin: String) { prefs(ctx).edit().putString("pin", hash(pin)).apply() }
    /**
     * With no stored PIN this returns false, since null never equals the hex string.
     */
    fun checkPin(ctx: Context, pin: String) = prefs(ctx).getString("pin", null) == hash(pin)
}
