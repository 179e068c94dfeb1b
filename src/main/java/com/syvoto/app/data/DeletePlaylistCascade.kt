package com.syvoto.app.data

/** Remove a playlist and all of its data: sub-tables first, the playlist row last. */
suspend fun Repository.deletePlaylistCascade(id: Long) {
    // Only the playlist row is fixed last; dependent tables go first so none is left pointing at a
    // missing playlist.
    dao.deleteRecents(id)
    dao.deleteChannels(id)
    dao.deleteEpg(id)
    dao.deleteCategoryFlags(id)
    dao.deleteCategoryOrder(id)
    dao.deleteProgress(id)
    dao.deleteFavorites(id)
    dao.deleteReminders(id)
    dao.deletePlaylist(id)
}
