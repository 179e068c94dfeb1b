package com.syvoto.app.data

import com.syvoto.app.AppSettings
import com.syvoto.app.Context
import com.syvoto.app.R
import com.syvoto.app.Reminders
import java.io.IOException
import java.io.InputStream
import java.net.URLEncoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.xml.stream.XMLInputFactory
import javax.xml.stream.XMLStreamConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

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

/** XMLTV times: "20260606130000 +0200"; without an offset the time is UTC. */
private val XMLTV_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss[ Z]")

internal fun xmltvTime(raw: String): Long? = runCatching {
    val t = XMLTV_TIME.parseBest(raw.trim(), java.time.ZonedDateTime::from, LocalDateTime::from)
    if (t is java.time.ZonedDateTime) t.toInstant().toEpochMilli() else (t as LocalDateTime).toInstant(ZoneOffset.UTC).toEpochMilli()
}.getOrNull()

/** A JSON text field, or null when blank or missing. */
private fun JSONObject.text(name: String): String? = optString(name).trim().takeIf { it.isNotEmpty() && it != "null" }

/** The stream id of a Xtream URL: its last path segment without the extension. */
private fun streamId(url: String) = url.substringAfterLast('/').substringBefore('.')

/** The data layer: Room, the providers over HTTP, the cloud and the settings file. */
class Repository(private val ctx: Context) {
    val prefs = ctx.getSharedPreferences("syvoto", Context.MODE_PRIVATE)
    val db: AppDb = openDb(ctx.file("syvoto.db"))
    val dao: AppDao = db.dao()
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build()
    val cloud = Cloud(ctx, http)
    val playlists: Flow<List<PlaylistEntity>> = dao.playlists()

    fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /** Opens [url]; the caller closes the stream. A refused request throws with its HTTP code. */
    fun open(url: String): InputStream {
        val res = http.newCall(Request.Builder().url(url).build()).execute()
        if (!res.isSuccessful) { res.close(); throw IOException("HTTP ${res.code}") }
        return res.body!!.byteStream()
    }

    fun readText(url: String): String = open(url).bufferedReader().use { it.readText() }

    /** The playlist with its sealed fields opened. */
    fun readable(p: PlaylistEntity) =
        p.copy(url = Vault.open(p.url) ?: p.url, password = Vault.open(p.password), epgUrl = Vault.open(p.epgUrl))

    /** The stored form: password, guide URL and an M3U URL (it may carry a login) sealed. */
    private fun sealed(p: PlaylistEntity) = p.copy(
        url = if (p.type == "m3u") Vault.seal(p.url) ?: p.url else p.url,
        password = Vault.seal(p.password), epgUrl = Vault.seal(p.epgUrl),
    )

    suspend fun playlist(id: Long): PlaylistEntity? = dao.playlist(id)?.let(::readable)

    /** The Xtream login of a playlist: its own, or the one in a get.php link. */
    fun xtreamAuth(p: PlaylistEntity): XtreamAuth? = readable(p).let {
        if (it.type == "xtream") XtreamAuth(it.url.trim().trimEnd('/'), it.username.orEmpty(), it.password.orEmpty())
        else parseXtreamLink(it.url)
    }

    private fun api(xt: XtreamAuth) = "${xt.base}/player_api.php?username=${enc(xt.user)}&password=${enc(xt.password)}"

    suspend fun sealStoredLogins() = dao.allPlaylists().forEach { p ->
        sealed(p).let { if (it != p) dao.updatePlaylist(it) }
        // Rows stored before logins were masked keep them in their URLs.
        xtreamAuth(p)?.let(::loginPaths)?.forEach { path ->
            val token = "/$LOGIN_TOKEN/"
            dao.hideInChannels(path, token); dao.hideInFavorites(path, token); dao.hideInRecents(path, token)
            dao.hideInProgress(path, token); dao.hideInReminders(path, token)
        }
    }

    suspend fun addPlaylist(p: PlaylistEntity): Long = dao.insertPlaylist(sealed(p))

    /** Saves [p]; true when its login changed, so the caller reloads it. */
    suspend fun updatePlaylist(p: PlaylistEntity): Boolean {
        val old = playlist(p.id) ?: return false
        val changed = old.url != p.url || old.username != p.username || old.password != p.password
        updatePlaylistReferences(p, changed, xtreamAuth(old)?.base, xtreamAuth(p)?.base, sealed(p))
        return changed
    }

    suspend fun deletePlaylist(id: Long) = db.withTransaction { deletePlaylistCascade(id) }

    /** Prefs keys remembering a profile's last and previous channel of playlist [pid]. */
    fun isChannelMemory(key: String, pid: Long) =
        (key.startsWith("last_channel_") || key.startsWith("previous_channel_")) && key.endsWith("_$pid")

    fun isFromCloud(id: Long) = prefs.getAll().any { (k, v) -> k.startsWith("cloud_pl_") && (v as? Number)?.toLong() == id }

    /** Saves this device's cloud playlists; returns their local ids. */
    suspend fun syncCloud(): List<Long> = withContext(Dispatchers.IO) {
        cloud.ensure()
        cloud.playlists().map { c ->
            val old = dao.playlist(prefs.getLong("cloud_pl_${c.id}", -1L))
            if (old != null) {
                updatePlaylist(c.playlist.copy(id = old.id, name = old.name))
                old.id
            } else addPlaylist(c.playlist).also { prefs.edit().putLong("cloud_pl_${c.id}", it).apply() }
        }
    }

    /** Loads the catalogue and guide of playlist [id]; returns what could not be loaded. */
    suspend fun refresh(id: Long, onStatus: (Int) -> Unit, onProgress: (Int) -> Unit): List<String> =
        withContext(Dispatchers.IO) { CatalogueLoader(this@Repository, id, onStatus, onProgress)() }

    /** Reads the XMLTV guide at [url] into epg_staging (the channels in [tvgIds], within the guide
     *  window), then replaces the playlist's guide with it. Returns the programmes kept. */
    suspend fun refreshEpg(pid: Long, url: String, tvgIds: Set<String>, onStatus: (Int) -> Unit): Int = withContext(Dispatchers.IO) {
        onStatus(R.string.loading_epg)
        val now = System.currentTimeMillis()
        var count = 0
        try {
            dao.clearStagedEpg()
            val batch = ArrayList<EpgStaged>(BATCH)
            open(url).use { input ->
                val r = XMLInputFactory.newInstance().apply {
                    setProperty(XMLInputFactory.SUPPORT_DTD, false)
                }.createXMLStreamReader(input)
                var channel: String? = null; var start = 0L; var stop = 0L
                var title: String? = null; var desc: String? = null
                while (r.hasNext()) {
                    if (r.next() != XMLStreamConstants.START_ELEMENT) {
                        if (r.eventType == XMLStreamConstants.END_ELEMENT && r.localName == "programme" && channel != null) {
                            if (stop > now - GUIDE_PAST_MS && start < now + GUIDE_FUTURE_MS && !title.isNullOrBlank()) {
                                batch += EpgStaged(0, pid, channel, start, stop, title.take(GUIDE_TEXT_MAX),
                                    desc?.takeIf { it.isNotBlank() }?.take(GUIDE_TEXT_MAX))
                                count++
                                if (batch.size == BATCH) { dao.stageEpg(batch); batch.clear() }
                            }
                            channel = null
                        }
                        continue
                    }
                    when (r.localName) {
                        "programme" -> {
                            channel = r.getAttributeValue(null, "channel")?.takeIf { it in tvgIds }
                            start = xmltvTime(r.getAttributeValue(null, "start").orEmpty()) ?: 0L
                            stop = xmltvTime(r.getAttributeValue(null, "stop").orEmpty()) ?: 0L
                            title = null; desc = null
                        }
                        "title" -> if (channel != null && title == null) title = r.elementText.trim()
                        "desc" -> if (channel != null && desc == null) desc = r.elementText.trim()
                    }
                }
            }
            if (batch.isNotEmpty()) dao.stageEpg(batch)
            db.withTransaction { dao.deleteEpg(pid); dao.publishStagedEpg(); dao.clearStagedEpg() }
            prefs.edit().putLong("epg_$pid", now).apply()
        } finally {
            dao.clearStagedEpg()
        }
        count
    }

    fun guideIsOld(id: Long) = System.currentTimeMillis() - prefs.getLong("epg_$id", 0L) > GUIDE_MAX_AGE_MS

    /** Reloads the guide of playlist [id]; true when it brought programmes. */
    suspend fun refreshGuide(id: Long): Boolean {
        val url = playlist(id)?.epgUrl?.takeIf { it.isNotBlank() } ?: return false
        return runCatching { refreshEpg(id, url, dao.tvgIds(id).toHashSet()) {} > 0 }.getOrDefault(false)
    }

    private fun details(info: JSONObject) = MediaDetails(
        plot = info.text("plot") ?: info.text("description"), director = info.text("director"),
        cast = info.text("cast") ?: info.text("actors"),
        year = releaseYear(info.text("releaseDate") ?: info.text("releasedate") ?: info.text("release_date")),
        rating = parseScore(info.text("rating")), image = info.text("cover") ?: info.text("movie_image"),
    )

    suspend fun movieDetails(p: PlaylistEntity, c: ChannelEntity): MediaDetails? = withContext(Dispatchers.IO) {
        val xt = xtreamAuth(p) ?: return@withContext null
        JSONObject(readText("${api(xt)}&action=get_vod_info&vod_id=${streamId(c.url)}")).optJSONObject("info")?.let(::details)
    }

    /** A Xtream series' details and its episodes, ordered by season and number. */
    suspend fun seriesInfo(p: PlaylistEntity, url: String): SeriesInfo = withContext(Dispatchers.IO) {
        val xt = xtreamAuth(p) ?: return@withContext SeriesInfo(null, emptyList())
        val o = JSONObject(readText("${api(xt)}&action=get_series_info&series_id=${enc(url.removePrefix(SERIES_SCHEME))}"))
        val seasons = o.optJSONObject("episodes")
        val episodes = seasons?.keys()?.asSequence()?.flatMap { key ->
            val list = seasons.optJSONArray(key) ?: JSONArray()
            (0 until list.length()).map { list.getJSONObject(it) }.map { e ->
                val info = e.optJSONObject("info") ?: JSONObject()
                Episode(
                    season = e.optInt("season", key.toIntOrNull() ?: 0), number = e.optInt("episode_num"),
                    title = e.text("title") ?: "", url = "${xt.base}/series/$LOGIN_TOKEN/${e.optString("id")}.${e.text("container_extension") ?: "mp4"}",
                    image = info.text("movie_image"), duration = episodeDuration(info.text("duration")),
                    rating = parseScore(info.text("rating")), plot = info.text("plot"),
                )
            }
        }?.sortedWith(compareBy({ it.season }, { it.number }))?.toList().orEmpty()
        SeriesInfo(o.optJSONObject("info")?.let(::details), episodes)
    }

    /** The channel's archived programmes from the provider, each with its timeshift URL. */
    suspend fun replayPrograms(p: PlaylistEntity, c: ChannelEntity): List<ReplayProgram> = withContext(Dispatchers.IO) {
        val xt = xtreamAuth(p) ?: return@withContext emptyList()
        val id = streamId(c.url)
        val list = JSONObject(readText("${api(xt)}&action=get_simple_data_table&stream_id=$id")).optJSONArray("epg_listings") ?: JSONArray()
        (0 until list.length()).map { list.getJSONObject(it) }.filter { it.optInt("has_archive") == 1 }.mapNotNull { e ->
            val startText = e.text("start") ?: return@mapNotNull null
            val start = e.optLong("start_timestamp") * 1000
            val stop = e.optLong("stop_timestamp") * 1000
            val title = e.text("title")?.let { runCatching { String(Base64.getDecoder().decode(it)) }.getOrDefault(it) }.orEmpty().trim()
            val shift = timeshiftStart(startText) ?: return@mapNotNull null
            ReplayProgram(title, start, stop, "${xt.base}/timeshift/$LOGIN_TOKEN/${(stop - start) / 60_000}/$shift/$id.ts")
        }
    }

    /** The playable URL: the login shown again and the chosen stream format. */
    suspend fun streamUrl(url: String, pid: Long): String {
        val xt = playlist(pid)?.let(::xtreamAuth)
        val shown = if (xt != null) showLogin(url, xt) else url
        return withStreamFormat(shown, AppSettings.get(ctx, AppSettings.STREAM_FORMAT, AppSettings.DEFAULT_STREAM_FORMAT))
    }

    suspend fun nowNext(pid: Long, tvgId: String?): List<EpgEntity> =
        if (tvgId == null) emptyList() else dao.nowNext(pid, tvgId, System.currentTimeMillis())

    suspend fun markViewed(url: String) = dao.addRecent(url, System.currentTimeMillis())

    suspend fun saveProgress(p: WatchProgress) = dao.saveProgress(p.copy(profileId = dao.profileId() ?: 1L))
    suspend fun queueProgress(p: WatchProgress) = dao.queueProgress(p.copy(profileId = dao.profileId() ?: 1L))

    suspend fun setFavorite(c: ChannelEntity, on: Boolean) =
        if (on) dao.addFavorite(c.playlistId, c.url) else dao.removeFavorite(c.playlistId, c.url)

    suspend fun toggleReminder(c: ChannelEntity, e: EpgEntity) {
        val old = dao.reminderFor(c.url, e.start)
        if (old != null) { dao.deleteReminder(old.id); Reminders.cancel(ctx, old.id); return }
        val r = ReminderEntity(playlistId = c.playlistId, url = c.url, channelName = c.name, title = e.title, start = e.start)
        Reminders.schedule(ctx, r.copy(id = dao.addReminder(r)))
    }

    /** Schedules the stored reminders again; those whose programme began are dropped. */
    suspend fun restoreReminders() = dao.allReminders().forEach {
        if (it.start < System.currentTimeMillis()) dao.deleteReminder(it.id) else Reminders.schedule(ctx, it)
    }

    suspend fun fireReminder(id: Long) {
        val r = dao.reminder(id) ?: return
        Reminders.show(ctx, r)
        dao.deleteReminder(id)
    }

    suspend fun deleteProfile(id: Long) = db.withTransaction {
        dao.deleteProfileFavorites(id); dao.deleteProfileRecents(id); dao.deleteProfileProgress(id); dao.deleteProfile(id)
        if (dao.profileId() == id) dao.allProfiles().firstOrNull()?.let { dao.setProfile(it.id) }
    }

    fun categories(pid: Long, kind: String) = dao.groups(pid, kind)
    fun categoryOrder(pid: Long, kind: String) = dao.categoryOrder(pid, kind)
    fun flaggedCategories(pid: Long, kind: String, flag: String) = dao.flaggedCategories(pid, kind, flag)

    suspend fun setCategoryFlag(f: CategoryFlag, on: Boolean) = if (on) dao.addCategoryFlag(f) else dao.removeCategoryFlag(f)

    /** Moves a category [by] places and saves the whole order. */
    suspend fun moveCategory(pid: Long, kind: String, name: String, by: Int) {
        val order = com.syvoto.app.data.moveCategory(dao.categoryOrderNow(pid, kind), name, by)
        dao.saveCategoryPositions(order.mapIndexed { i, n -> CategoryPosition(pid, kind, n, i) })
    }

    /** Restores a backup next to what is here: playlists and profiles already present (same
     *  login, same name) are reused. Returns the ids of the playlists it added. */
    suspend fun importBackup(b: BackupData): List<Long> = db.withTransaction {
        val have = dao.allPlaylists().map(::readable)
        val added = mutableListOf<Long>()
        val playlistIds = b.playlists.associate { p ->
            p.id to (have.firstOrNull { it.type == p.type && it.url == p.url && it.username == p.username }?.id
                ?: addPlaylist(p.copy(id = 0)).also { added += it })
        }
        val profiles = dao.allProfiles()
        val profileIds = b.profiles.associate { p ->
            p.id to (profiles.firstOrNull { it.name == p.name }?.id ?: dao.insertProfile(p.copy(id = 0)))
        }
        b.favorites.forEach { f ->
            val pl = playlistIds[f.playlistId]; val pr = profileIds[f.profileId]
            if (pl != null && pr != null) dao.importFavorite(f.copy(profileId = pr, playlistId = pl))
        }
        b.flags.forEach { f -> playlistIds[f.playlistId]?.let { dao.addCategoryFlag(f.copy(playlistId = it)) } }
        dao.saveCategoryPositions(b.positions.mapNotNull { c -> playlistIds[c.playlistId]?.let { c.copy(playlistId = it) } })
        added
    }
}
