package com.syvoto.app.data

/** Details of a movie or a series from the provider. */
data class MediaDetails(
    val plot: String?,
    val director: String? = null,
    val cast: String? = null,
    val year: String? = null,
    val rating: Double? = null,
    val image: String? = null,
)
