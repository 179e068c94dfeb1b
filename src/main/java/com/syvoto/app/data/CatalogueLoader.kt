/*
 * Stages a playlist's live channels, movies and series, publishes them, then sets up its programme
 * guide. invoke clears the staging table and, when Xtream credentials exist, calls the local load
 * once per kind. load streams the category and stream JSON arrays and passes each row to add,
 * which fills the shared batch; flush writes what is left after each kind. The batch, the parsed
 * counter and the loaded set are shared by these local functions, and a failed kind resets them.
 * After the publishing transaction, a finally block empties staging, a changed EPG URL is stored,
 * and the guide is refreshed.
 */
package com.syvoto.app.data

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.syvoto.app.R
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Loads a playlist's catalogue into the staging table, in chunks of 500 rows,
 * and commits it in one transaction. Xtream playlists are read through the
 * player API first; when that gives nothing, the playlist URL is parsed as M3U.
 * Returns one message per optional kind that could not be loaded.
 */
internal class CatalogueLoader(
    private val repository: Repository,
    private val playlistId: Long,
    private val onStatus: (Int) -> Unit,
    private val onProgress: (Int) -> Unit
) {
        /**
         * Returns an empty list at once when the playlist id has no row. Otherwise the result
         * holds one "kind: message" entry for each movie or series load that threw; live and M3U
         * failures are thrown instead.
         */
        suspend operator fun invoke(): List<String> {
            val p = repository.playlist(playlistId) ?: return emptyList()
            // xt can be non-null for a playlist whose type is not "xtream"; such a playlist may
            // still fall back to M3U below.
            val xt = repository.xtreamAuth(p)
            var epg = p.epgUrl
            val skipped = mutableListOf<String>()
    
            // This set decides whether the M3U fallback runs (only when it is empty) and which
            // kinds are passed to publishPlaylistChannels.
            val loaded = mutableSetOf<String>()
            val batch = ArrayList<ChannelEntity>(500)
            var parsed = 0
            var apiFailure: Exception? = null
    
            /** Adds a row to the batch and stages the batch once it holds 500 rows. */
            suspend fun add(c: ChannelEntity) {
                // When xt exists, every row's URL goes through hideLogin, including rows parsed
                // from M3U.
                batch.add(if (xt != null) c.copy(url = hideLogin(c.url, xt)) else c)
                parsed++
                if (batch.size == 500) {
                    // Example: 1,234 rows stage 500 rows twice, reporting 500 and then 1000; flush
                    // writes the last 234 and reports 0.
                    repository.dao.stageChannels(batch.map { it.staged() })
                    batch.clear()
                    onProgress(parsed)
                }
            }
    
            /** Write whatever is left over from the current kind, and reset the progress note. */
            suspend fun flush() {
                if (batch.isNotEmpty()) repository.dao.stageChannels(batch.map { it.staged() })
                batch.clear()
                // Resetting here starts the progress count again for the next kind.
                parsed = 0
                onProgress(0)
            }
    
            suspend fun Repository.load(
                api: String, p: PlaylistEntity, base: String, creds: String,
                kind: String, status: Int, catAction: String, listAction: String
            ) {
                onStatus(status)
    
                // Category id to category name.
                val categoryNames = HashMap<String, String>()
                // If the response is not a JSON array, the map stays empty and every row of this
                // kind gets a null group. Only string or number values of CATEGORY_FIELDS are
                // kept, and a repeated category id overwrites the earlier name.
                JsonReader(open("$api&action=$catAction").bufferedReader()).use { r ->
                    r.isLenient = true
                    if (r.peek() == JsonToken.BEGIN_ARRAY) {
                        val obj = HashMap<String, String>()
                        r.beginArray()
                        while (r.hasNext()) {
                            obj.clear()
                            r.beginObject()
                            while (r.hasNext()) {
                                val field = r.nextName()
                                if (field in CATEGORY_FIELDS) {
                                    val token = r.peek()
                                    if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                                        obj[field] = r.nextString()
                                        continue
                                    }
                                }
                                r.skipValue()
                            }
                            r.endObject()
                            categoryNames[obj["category_id"].orEmpty()] = obj["category_name"].orEmpty()
                        }
                        r.endArray()
                    }
                }
    
                JsonReader(open("$api&action=$listAction").bufferedReader()).use { r ->
                    r.isLenient = true
                    // A non-array stream list adds no rows, yet flush still runs and the caller
                    // counts the kind as loaded.
                    if (r.peek() != JsonToken.BEGIN_ARRAY) return@use
                    val obj = HashMap<String, String>()
                    r.beginArray()
                    while (r.hasNext()) {
                        obj.clear()
                        r.beginObject()
                        while (r.hasNext()) {
                            val field = r.nextName()
                            if (field in STREAM_FIELDS) {
                                val token = r.peek()
                                if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
                                    obj[field] = r.nextString()
                                    continue
                                }
                            }
                            r.skipValue()
                        }
                        r.endObject()
                        val name = obj["name"].orEmpty()
                        // The group is null when the stream's category id was not in the category
                        // list.
                        val group = categoryNames[obj["category_id"].orEmpty()]
                        val score = parseScore(obj["rating"])
                        val id = obj["stream_id"].orEmpty()
                        // The kind picks the URL shape. Movies use the container extension, series
                        // get a SERIES_SCHEME link on series_id, and anything else gets a live
                        // .m3u8 URL. For live rows, archiveDays is tv_archive_duration when
                        // tv_archive is "1", falls back to 1 if that value is not an integer, and
                        // is 0 otherwise.
                        add(
                            when (kind) {
                                "movie" -> {
                                    // Example: stream_id "42" with a blank extension gives
                                    // "$base/movie/$creds/42.mp4".
                                    val ext = obj["container_extension"].orEmpty().ifBlank { "mp4" }
                                    ChannelEntity(
                                        playlistId = p.id, name = name, url = "$base/movie/$creds/$id.$ext",
                                        logo = obj["stream_icon"]?.takeIf { it.isNotBlank() }, groupTitle = group,
                                        tvgId = null, kind = kind, rating = score
                                    )
                                }
                                "series" -> ChannelEntity(
                                    playlistId = p.id, name = name, url = "$SERIES_SCHEME${obj["series_id"].orEmpty()}",
                                    logo = obj["cover"]?.takeIf { it.isNotBlank() }, groupTitle = group,
                                    tvgId = null, kind = kind, rating = score
                                )
                                else -> ChannelEntity(
                                    playlistId = p.id, name = name, url = "$base/live/$creds/$id.m3u8",
                                    logo = obj["stream_icon"]?.takeIf { it.isNotBlank() }, groupTitle = group,
                                    tvgId = obj["epg_channel_id"]?.takeIf { it.isNotBlank() },
                                    kind = kind, archiveDays = if (obj["tv_archive"] == "1") obj["tv_archive_duration"]?.toIntOrNull() ?: 1 else 0
                                )
                            }
                        )
                    }
                    r.endArray()
                }
                flush()
            }
    
            try {
                // Clearing first keeps rows from an earlier run from being published with this
                // one.
                repository.dao.clearStagedChannels()
                if (xt != null) {
                    // The user name and password are passed through enc both in the query string
                    // and in the stream path segment.
                    val api = "${xt.base}/player_api.php?username=${repository.enc(xt.user)}&password=${repository.enc(xt.password)}"
                    val creds = "${repository.enc(xt.user)}/${repository.enc(xt.password)}"
                    try {
                        repository.load(api, p, xt.base, creds, "live", R.string.loading_channels, "get_live_categories", "get_live_streams")
                        loaded += "live"
                    } catch (e: Exception) {
                        // Only Xtream playlists fail here; others fall back onto their playlist URL below.
                        // A cancellation is rethrown.
                        if (p.type == "xtream" || e is CancellationException) throw e
                        // The live rows already staged are dropped, and the error is kept so it
                        // can be reported if the M3U fallback also fails.
                        batch.clear()            // nothing half-written
                        parsed = 0
                        repository.dao.deleteStagedKind("live")
                        apiFailure = e
                    }
    
                    // Movies and series are tried only after live loaded. When live failed, loaded
                    // stays empty and the M3U branch runs.
                    if (loaded.isNotEmpty()) {
                        for ((kind, status, actions) in listOf(
                            Triple("movie", R.string.loading_movies, "get_vod_categories" to "get_vod_streams"),
                            Triple("series", R.string.loading_series, "get_series_categories" to "get_series")
                        )) {
                            // A failing kind is rolled back on its own and the loop goes on. That
                            // kind is missing from loaded, so it is not in the set passed to
                            // publishing.
                            try {
                                repository.load(api, p, xt.base, creds, kind, status, actions.first, actions.second)
                                loaded += kind
                            } catch (e: Exception) {
                                if (e is CancellationException) throw e
                                batch.clear()
                                parsed = 0
                                repository.dao.deleteStagedKind(kind)
                                skipped += "$kind: ${e.message ?: e.javaClass.simpleName}"
                            }
                        }
                        // Account expiry, best effort.
                        runCatching {
                            // The expiry comes from the bare API URL without an action; any error
                            // from the request or the JSON is swallowed by runCatching.
                            val info = JSONObject(repository.readText(api)).optJSONObject("user_info")
                            if (info != null) repository.dao.setExpiry(p.id, parseXtreamExpiry(info.optString("exp_date")))
                        }
                        // Without an EPG URL, use the server's own XMLTV guide.
                        if (epg.isNullOrBlank()) epg = "${xt.base}/xmltv.php?username=${repository.enc(xt.user)}&password=${repository.enc(xt.password)}"
                    }
                }
    
                // Reached when there are no Xtream credentials, or when a non-Xtream playlist
                // failed its live API load.
                if (loaded.isEmpty()) {
                    // Parse the playlist URL as M3U; its header may name the XMLTV file.
                    onStatus(R.string.loading_channels)
                    // If the M3U read fails, the earlier API failure is thrown in preference to
                    // the M3U error.
                    try {
                        repository.open(p.url).bufferedReader().use { reader ->
                            val urlTvg = M3uParser.parse(reader, p.id) { add(it) }
                            // The header value may list several URLs; only the text before the
                            // first comma is used, so "a.xml,b.xml" gives "a.xml". A URL set
                            // earlier is kept.
                            if (epg.isNullOrBlank() && urlTvg != null) epg = urlTvg.substringBefore(',')
                        }
                    } catch (e: Exception) {
                        // Report the API failure first, if there was one.
                        throw apiFailure ?: e
                    }
                    flush()
                    // An M3U load marks all three kinds as loaded.
                    loaded += listOf("live", "movie", "series")
                }
    
                // Publishing gets a copy of loaded and runs inside one database transaction.
                repository.db.withTransaction { repository.publishPlaylistChannels(p, HashSet(loaded)) }
            } finally {
                // Clean up the staged rows whatever the outcome, even when cancelled.
                withContext(NonCancellable) {
                    // NonCancellable lets this cleanup suspend and finish even when the coroutine
                    // is already cancelled.
                    repository.dao.clearStagedChannels()
                }
            }
    
            // This runs only after a successful publish. The URL is sealed and stored only when it
            // differs from the stored one, for example when it came from the server's xmltv.php or
            // from the M3U header.
            if (epg != p.epgUrl) repository.dao.setEpgUrl(p.id, Vault.seal(epg))
            if (!epg.isNullOrBlank()) {
                // The guide is refreshed only for the tvg ids of the channels just published.
                val tvgIds = repository.dao.tvgIds(p.id).toHashSet()
                repository.refreshEpg(p.id, epg, tvgIds, onStatus)
            }
    
            // Status 0 clears the status message before returning.
            onStatus(0)
            return skipped
        }

}
