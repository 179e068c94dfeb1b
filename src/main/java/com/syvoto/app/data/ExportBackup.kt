package com.syvoto.app.data

/** Writes the settings, playlists (in their `readable` form), profiles, favorites and
 *  category flags/positions into a backup string. */
suspend fun Repository.exportBackupString(settings: Map<String, String>): String {
    // Playlists go through readable before writing, so the backup holds that form, not the stored
    // rows.
    val playlists = dao.allPlaylists().map { p -> readable(p) }
    val profiles = dao.allProfiles()
    val favorites = dao.allFavorites()
    val categoryFlags = dao.allCategoryFlags()
    val categoryPositions = dao.allCategoryPositions()
    // Settings come from the caller and are written as given, next to the database tables.
    return Backup.write(
        BackupData(settings, playlists, profiles, favorites, categoryFlags, categoryPositions)
    )
}
