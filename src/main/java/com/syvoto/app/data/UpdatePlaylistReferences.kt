package com.syvoto.app.data

/**
 * Сохраняет имя плейлиста; если были изменения, переносит ссылки со старого значения на новое
 * и обновляет данные входа.
 */
internal suspend fun Repository.updatePlaylistReferences(
    p: PlaylistEntity,
    changed: Boolean,
    from: String?,
    to: String?,
    s: PlaylistEntity
) {
    dao.setName(p.id, p.name)
    if (!changed) return
    // References move only when both old and new values are known and differ, so a null on either
    // side leaves existing rows untouched.
    if (from != null && to != null && from != to) {
        dao.moveRecents(p.id, from, to)
        dao.moveChannels(p.id, from, to)
        dao.moveFavorites(p.id, from, to)
        dao.moveProgress(p.id, from, to)
        dao.moveReminders(p.id, from, to)
        val e = prefs.edit()
        for ((k, v) in prefs.getAll()) {
            if (isChannelMemory(k, p.id) && v is String)
                // This replaces every occurrence of the old value inside the stored string, not
                // only a whole-value match.
                e.putString(k, v.replace(from, to))
        }
        e.apply()
    }
    // Login data is rewritten whenever changed is true, even if the value itself stayed the same.
    dao.setLogin(p.id, s.url, s.username, s.password, null)
}
