package com.syvoto.app.data

/** Drops the playlist's rows of every kind in [done], publishes the staged channels,
 *  then clears the staging table. */
suspend fun Repository.publishPlaylistChannels(p: PlaylistEntity, done: HashSet<String>) {
    // Only kinds listed in done are dropped, so other kinds keep their old rows when the staged
    // ones are published.
    done.forEach { dao.deleteKind(p.id, it) }
    dao.publishStagedChannels()
    dao.clearStagedChannels()
}
