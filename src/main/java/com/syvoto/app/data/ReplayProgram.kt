package com.syvoto.app.data

/** An archived programme of a channel, played through its timeshift [url]. */
data class ReplayProgram(val title: String, val start: Long, val stop: Long, val url: String)
