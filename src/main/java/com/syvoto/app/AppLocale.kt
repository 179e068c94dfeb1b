/*
 * Reads and stores the language tag under preference "lang", empty when unset; setting it also
 * switches Strings to that tag.
 */
package com.syvoto.app

object AppLocale {
    val supported = listOf("en" to "English", "ar" to "العربية", "fr" to "Français", "de" to "Deutsch")
    fun get(ctx: Context) = ctx.prefs.getString("lang", "") ?: ""
    fun set(ctx: Context, tag: String) { ctx.prefs.edit().putString("lang", tag).apply(); Strings.use(tag) }
}
