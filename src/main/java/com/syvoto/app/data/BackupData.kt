/*
 * Holds everything a backup carries; positions defaults to empty when no value is passed.
 */
package com.syvoto.app.data

data class BackupData(
    val settings: Map<String, String>,
    val playlists: List<PlaylistEntity>,
    val profiles: List<ProfileEntity>,
    val favorites: List<FavoriteEntity>,
    val flags: List<CategoryFlag>,
    val positions: List<CategoryPosition> = emptyList()
)
