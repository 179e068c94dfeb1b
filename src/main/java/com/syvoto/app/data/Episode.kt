/*
 * Holds one episode's position, title, stream URL and optional display details.
 */
package com.syvoto.app.data

data class Episode(
    val season: Int,
    val number: Int,
    val title: String,
    val url: String,
    val image: String? = null,
    val duration: String? = null,
    val rating: Double? = null,
    val plot: String? = null,
)
