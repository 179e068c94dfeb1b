package com.syvoto.app.data

import com.syvoto.app.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.net.URLEncoder

/**
 * Client for the synced-playlists cloud. A device registers once and receives
 * an id, a key and a token; the token is stored sealed and sent with every
 * later request. `GET device/` then returns every playlist assigned to this
 * device. Device id, key and token are ONE profile for ensure / key-rotation /
 * self-heal.
 *
 * Purely network-side; the caller turns each [CloudPlaylist] into a local
 * playlist. The platform + client version are passed to the server. Runs OFF
 * the main thread (the caller owns that).
 */
class Cloud(ctx: Context, private val http: OkHttpClient) {
    private val prefs = ctx.getSharedPreferences("syvoto", Context.MODE_PRIVATE)
    private val platform = platformOf(ctx)
    private val version = versionOf(ctx)     // reported to the server

    fun device(): CloudDevice? {
        val id = prefs.getString("cloud_id", null) ?: return null
        val key = prefs.getString("cloud_key", null) ?: return null
        return CloudDevice(id, key)
    }

    /**
     * A stored token that opens to an empty string counts as no token, so no Authorization header
     * is sent.
     */
    private fun token(): String? = Vault.open(prefs.getString("cloud_token", null))?.ifEmpty { null }

    private fun forget() =
        prefs.edit().remove("cloud_id").remove("cloud_key").remove("cloud_token").apply()

    private fun call(method: String, path: String, body: JSONObject? = null): JSONObject {
        val req = Request.Builder().url("$API$path").header("User-Agent", "SyvoTo/$version")
        token()?.let { req.header("Authorization", "Device $it") }
        // A POST with no JSON body still needs a request body, so it sends an empty one; other
        // methods without a body send none.
        req.method(method, (body?.toString() ?: if (method == "POST") "" else null)
            ?.toRequestBody(JSON))
        http.newCall(req.build()).execute().use { res ->
            // A revoked device (401) forgets its identity, then throws, so a later
            // ensure() registers it again.
            if (res.code == 401 && path != "devices/") {
                forget(); throw UnknownDevice()
            }
            if (!res.isSuccessful) throw IOException("HTTP ${res.code}")
            // Every successful response is expected to carry a JSON object body.
            return JSONObject(res.body!!.string())
        }
    }

    /** Register once and store this device's id/key/token on first run. */
    fun ensure(): CloudDevice {
        // Registration only happens when both id and key are stored; a stored pair is returned
        // without any network call.
        device()?.let { return it }
        val r = call("POST", "devices/", JSONObject().put("platform", platform).put("version", version))
        prefs.edit()
            .putString("cloud_id", r.getString("device_id"))
            .putString("cloud_key", r.getString("device_key"))
            .putString("cloud_token", Vault.seal(r.getString("token")))
            .apply()
        // Reads back what was just written, so the result matches what device() will return later.
        return device()!!
    }

    /** This device's playlists as ready-to-save entities. */
    fun playlists(): List<CloudPlaylist> {
        // The version is URL-encoded because it is a free string; the platform is sent as is.
        val r = call("GET", "device/?platform=$platform&version=${URLEncoder.encode(version, "UTF-8")}")
        val arr = r.getJSONArray("playlists")
        return (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            val isXtream = p.getString("type") == "xtream"
            // A blank or missing name falls back to the site name.
            val name = p.optString("name").ifBlank { SITE }
            val epg = p.optString("epg_url").takeIf { it.isNotBlank() }
            val entity = if (isXtream)
                PlaylistEntity(
                    name = name, type = "xtream",
                    url = p.getString("server").trimEnd('/'),
                    username = p.getString("username"),
                    password = p.getString("password"),
                    epgUrl = epg)
            else
                PlaylistEntity(name = name, type = "m3u", url = p.getString("url"), epgUrl = epg)
            CloudPlaylist(p.getString("id"), entity)
        }
    }

    /** Rotate this device's key. */
    fun newKey(): CloudDevice {
        // Only the key is replaced; the id and sealed token stay as they were.
        val key = call("POST", "device/key/").getString("device_key")
        prefs.edit().putString("cloud_key", key).apply()
        return device()!!
    }

    companion object {
        // The pok.cloud system property points the client at another server.
        private val API = System.getProperty("pok.cloud") ?: "https://player-sync.example/api/v1/player/"
        const val SITE = "player-sync.example"
        private val JSON = "application/json".toMediaType()

        /** The manage.html deep link that prefills this device's id+key. */
        fun link(d: CloudDevice): String =
            "https://$SITE/manage.html#d=${URLEncoder.encode(d.id, "UTF-8")}&k=${URLEncoder.encode(d.key, "UTF-8")}"
    }
}

internal fun platformOf(ctx: Context): String = "windows"

internal fun versionOf(ctx: Context): String = "1.2.0"
