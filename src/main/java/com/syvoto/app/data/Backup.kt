/*
 * Converts a BackupData snapshot to indented JSON text and parses such text back into BackupData.
 * write puts each entity list through its own toJson helper, and read checks the app marker before
 * rebuilding each list through the matching fromJson helper. Each pair must agree on key names,
 * which differ from field names in places (profile, playlist). A missing list reads as empty, but
 * a required field missing from any element throws and aborts the whole read.
 */
package com.syvoto.app.data

import org.json.JSONArray
import org.json.JSONObject

object Backup {

    private const val VERSION = 1

    private fun <T> toJson(items: Iterable<T>, item: (T) -> JSONObject): JSONArray {
        val array = JSONArray()
        items.forEach { array.put(item(it)) }
        return array
    }

    /**
     * Returns an empty list when the named array is absent; any element that is not an object
     * makes getJSONObject throw.
     */
    private fun <T> list(obj: JSONObject, name: String, item: (JSONObject) -> T): List<T> {
        val array = obj.optJSONArray(name) ?: return emptyList()
        return (0 until array.length()).map { item(array.getJSONObject(it)) }
    }

    /**
     * A key that is missing or holds JSON null yields null, so optional fields round-trip, since
     * org.json's put drops a key whose value is null.
     */
    private fun text(obj: JSONObject, name: String): String? {
        return if (obj.isNull(name)) null else obj.optString(name)
    }

    fun write(b: BackupData): String = JSONObject()
        .put("app", "syvoto")
        .put("version", VERSION)
        .put("settings", JSONObject(b.settings))
        .put("playlists", toJson(b.playlists) { playlistToJson(it) })
        .put("profiles", toJson(b.profiles) { profileToJson(it) })
        .put("favorites", toJson(b.favorites) { favoriteToJson(it) })
        .put("flags", toJson(b.flags) { flagToJson(it) })
        .put("positions", toJson(b.positions) { positionToJson(it) })
        .toString(2)

    fun read(text: String): BackupData {
        val o = JSONObject(text)
        // Throws IllegalArgumentException when the app marker is absent or different, before any
        // list is parsed.
        require(o.optString("app") == "syvoto") { "not a backup" }
        val s = o.optJSONObject("settings")
        // A missing settings object gives an empty map instead of failing.
        val settings = s?.keys()?.asSequence()?.associateWith { s.getString(it) }
            ?: emptyMap()
        return BackupData(
            settings = settings,
            playlists = list(o, "playlists") { playlistFromJson(it) },
            profiles = list(o, "profiles") { profileFromJson(it) },
            favorites = list(o, "favorites") { favoriteFromJson(it) },
            flags = list(o, "flags") { flagFromJson(it) },
            positions = list(o, "positions") { positionFromJson(it) }
        )
    }

    private fun playlistToJson(it: PlaylistEntity) = JSONObject()
        .put("id", it.id)
        .put("name", it.name)
        .put("type", it.type)
        .put("url", it.url)
        .put("username", it.username)
        .put("password", it.password)
        .put("epgUrl", it.epgUrl)

    private fun profileToJson(it: ProfileEntity) = JSONObject()
        .put("id", it.id)
        .put("name", it.name)
        .put("kids", it.kids)

    private fun favoriteToJson(it: FavoriteEntity) = JSONObject()
        .put("profile", it.profileId)
        .put("playlist", it.playlistId)
        .put("url", it.url)

    private fun flagToJson(it: CategoryFlag) = JSONObject()
        .put("playlist", it.playlistId)
        .put("kind", it.kind)
        .put("name", it.name)
        .put("flag", it.flag)

    private fun positionToJson(it: CategoryPosition) = JSONObject()
        .put("playlist", it.playlistId)
        .put("kind", it.kind)
        .put("name", it.name)
        .put("position", it.position)

    /**
     * id, name, type and url must be present or the getter throws; username, password and epgUrl
     * may be absent and become null.
     */
    private fun playlistFromJson(it: JSONObject) = PlaylistEntity(
        id = it.getLong("id"),
        name = it.getString("name"),
        type = it.getString("type"),
        url = it.getString("url"),
        username = text(it, "username"),
        password = text(it, "password"),
        epgUrl = text(it, "epgUrl")
    )

    /**
     * A missing kids key reads as false through optBoolean, while id and name are required.
     */
    private fun profileFromJson(it: JSONObject) = ProfileEntity(
        id = it.getLong("id"),
        name = it.getString("name"),
        kids = it.optBoolean("kids")
    )

    private fun favoriteFromJson(it: JSONObject) = FavoriteEntity(
        profileId = it.getLong("profile"),
        playlistId = it.getLong("playlist"),
        url = it.getString("url")
    )

    private fun flagFromJson(it: JSONObject) = CategoryFlag(
        playlistId = it.getLong("playlist"),
        kind = it.getString("kind"),
        name = it.getString("name"),
        flag = it.getString("flag")
    )

    private fun positionFromJson(it: JSONObject) = CategoryPosition(
        playlistId = it.getLong("playlist"),
        kind = it.getString("kind"),
        name = it.getString("name"),
        position = it.getInt("position")
    )
}
