package com.syvoto.app.data

import java.net.URLEncoder
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

const val SERIES_SCHEME = "series://"

/** EPG programmes kept around now: three hours back, two days ahead. */
const val GUIDE_PAST_MS = 3 * 60 * 60_000L
const val GUIDE_FUTURE_MS = 2 * 24 * 60 * 60_000L

/**
 * Guide data older than twelve hours counts as stale.
 */
private const val GUIDE_MAX_AGE_MS = 12 * 60 * 60_000L
private const val GUIDE_TEXT_MAX = 240

// EPG rows per batched insert.
private const val BATCH = 500

/** Xtream category fields. */
internal val CATEGORY_FIELDS = setOf("category_id", "category_name")

/** Xtream stream fields. */
internal val STREAM_FIELDS = setOf(
    "name", "category_id", "rating", "stream_id", "series_id", "container_extension",
    "stream_icon", "cover", "epg_channel_id", "tv_archive", "tv_archive_duration",
)

/** The channel as a fresh staging row. */
internal fun ChannelEntity.staged() = ChannelStaged(
    0, playlistId, name, url, logo,
    groupTitle, tvgId, kind,
    archiveDays, rating,
)

/** A rating score in (0, 10]; anything else comes out unscored. */
fun parseScore(raw: String?): Double? {
    // Non-numeric text returns null before the range check.
    val v = raw?.toDoubleOrNull() ?: return null
    return v.takeIf { it > 0 && it <= 10 }
}

/** A Xtream episode duration "hh:mm:ss", shortened to "mm:ss" when there are no
 *  hours. Some catalogs leave a blank "00:00:00", so an all-zero or malformed
 *  value is unknown. */
fun episodeDuration(raw: String?): String? {
    // Exactly three numeric parts are required, so "42:16" or "1:2:x" is unknown.
    val parts = raw?.trim()?.split(':')?.takeIf { it.size == 3 && it.all { p -> p.toIntOrNull() != null } } ?: return null
    if (parts.all { it.toInt() == 0 }) return null
    return if (parts[0].toInt() == 0) "${parts[1]}:${parts[2]}" else parts.joinToString(":")
}

/** The 4-digit year inside a Xtream release date ("2026-06-01" → "2026"). */
fun releaseYear(raw: String?): String? = raw?.let { Regex("""\b(19|20)\d{2}\b""").find(it)?.value }

/** A time position as a clock: "1:25:07" or "42:16". */
fun clockTime(ms: Long): String {
    // Negative positions show as "0:00".
    val s = (ms / 1000).coerceAtLeast(0)
    // 5107000 ms is 5107 s, which is 1 h, 25 min, 7 s, giving "1:25:07".
    val (h, m, sec) = Triple(s / 3600, s / 60 % 60, s % 60)
    return if (h > 0) "%d:%02d:%02d".format(Locale.ROOT, h, m, sec) else "%d:%02d".format(Locale.ROOT, m, sec)
}

/** "1781736000" → epoch millis; 0 when absent, malformed or not positive. */
fun parseXtreamExpiry(raw: String?): Long = raw?.trim()?.toLongOrNull()?.takeIf { it > 0 }?.let { it * 1000 } ?: 0L

/** An EPG start "2026-06-06 13:00:00" as a catch-up start "2026-06-06:13-00";
 *  null when it isn't a date and a time. */
fun timeshiftStart(start: String): String? {
    val parts = start.trim().split(' ')
    if (parts.size == 2 && parts[1].length >= 5) {
        // "13:00:00" keeps its first five characters, "13:00", then colons become dashes:
        // "2026-06-06:13-00".
        return parts[0] + ":" + parts[1].take(5).replace(':', '-')
    }
    return null
}

// A Xtream live stream path, with its extension.
private val XTREAM_LIVE = Regex("""(/live/[^/]+/[^/]+/\d+)\.(m3u8|ts)$""")

/** Rewrites a Xtream live URL to the chosen stream-format pref before playback
 *  (any other value leaves the playlist's own). Only live stream URLs match;
 *  VOD/series files keep their own extension. */
fun withStreamFormat(url: String, format: String): String = when (format) {
    "hls" -> XTREAM_LIVE.replace(url, "$1.m3u8")
    "ts" -> XTREAM_LIVE.replace(url, "$1.ts")
    else -> url
}

/**
 * Masked persisted form of a Xtream URL: the credentials become the LOGIN_TOKEN
 * path segment.
 */
const val LOGIN_TOKEN = "@login"

private fun encoded(s: String) = URLEncoder.encode(s, "UTF-8")
private fun loginPath(a: XtreamAuth) = "/${encoded(a.user)}/${encoded(a.password)}/"

/** Both renderings masking must swap: URL-encoded and raw credentials. */
internal fun loginPaths(a: XtreamAuth) = setOf(loginPath(a), "/${a.user}/${a.password}/")

/**
 * Both the encoded and raw forms are replaced, since a URL may carry either; credentials needing
 * no encoding give one form.
 */
fun hideLogin(url: String, a: XtreamAuth): String =
    loginPaths(a).fold(url) { u, path -> u.replace(path, "/$LOGIN_TOKEN/") }

/**
 * Restores the encoded form, so a masked URL becomes a valid URL even when the raw credentials
 * hold reserved characters.
 */
fun showLogin(url: String, a: XtreamAuth): String = url.replace("/$LOGIN_TOKEN/", loginPath(a))

/** The credentials behind a Xtream `get.php` subscription URL, if it is one. */
fun parseXtreamLink(url: String): XtreamAuth? {
    val u = url.toHttpUrlOrNull() ?: return null
    if (u.pathSegments.lastOrNull() != "get.php") return null
    val user = u.queryParameter("username")?.takeIf(String::isNotBlank) ?: return null
    val password = u.queryParameter("password")?.takeIf(String::isNotBlank) ?: return null
    // Keeps scheme, host and port only, so the base has no path, query or trailing slash.
    val host = u.newBuilder().encodedPath("/").query(null).build().toString().trimEnd('/')
    return XtreamAuth(host, user, password)
}

/** Moves [name] by [by] places within [order], clamped to the ends; a name not
 *  in the list leaves the order as it is. */
fun moveCategory(order: List<String>, name: String, by: Int): List<String> {
    val i = order.indexOf(name)
    if (i < 0) return order
    // Removing the name first means the target index counts positions among the other names.
    val rest = order - name
    // Long arithmetic keeps a huge by from overflowing Int; clamping to rest.size lets a name
    // reach the end, e.g. moving "c" by 5 in [a,b,c] puts it last.
    val to = (i.toLong() + by).coerceIn(0, rest.size.toLong()).toInt()
    return rest.take(to) + name + rest.drop(to)
}
