package com.syvoto.app.ui

import com.syvoto.app.AppSettings
import com.syvoto.app.Context

// A single LibVlc instance, built on first use and reused afterwards.
internal object Vlc {
    private var built: LibVlc? = null
    /**
     * Settings are read only on the first build, so later changes to the subtitle scale are not
     * applied.
     */
    fun factory(ctx: Context): LibVlc = built ?: run {
        // Tunables come from system property `pok.vlc` (e.g. "--no-mediacodec").
        val options = ArrayList<String>()
        options += "--no-video-title-show"             // hide the title overlay
        options += "--avcodec-hw=any"                  // allow any hardware decoder
        // Subtitle text scale from the user setting, in percent.
        options += "--sub-text-scale=${(AppSettings.subtitleScale(ctx) * 100).toInt()}"
        // Extra options split on single spaces; empty pieces from repeated spaces are dropped and
        // appended last.
        System.getProperty("pok.vlc")?.split(' ')?.filter { it.isNotEmpty() }?.let { options += it }
        LibVlc.load(options).also { built = it }
    }
}
