package com.syvoto.app.data

/** One playlist received from the cloud, ready to save as a local PlaylistEntity. */
data class CloudPlaylist(val id: String, val playlist: PlaylistEntity)
