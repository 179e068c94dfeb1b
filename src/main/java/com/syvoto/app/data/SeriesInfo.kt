package com.syvoto.app.data

/** A series' details and its episodes. */
data class SeriesInfo(val details: MediaDetails?, val episodes: List<Episode>)
