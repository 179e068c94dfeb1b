/*
 * Reads an M3U playlist line by line and hands each stream URL to a callback as a ChannelEntity.
 * Attributes from the #EXTINF line before a URL are held in local variables until that URL uses
 * and clears them. The header's EPG url is returned once the reader runs out.
 */
package com.syvoto.app.data

import java.io.BufferedReader

object M3uParser {
    /**
     * Matches key="value" pairs; keys may hold word characters and hyphens, values no quotes.
     */
    private val attr = Regex("([\\w-]+)=\"([^\"]*)\"")
    /**
     * Keys are lowercased for lookup; a repeated key keeps its last value.
     */
    private fun attrs(line: String) = attr.findAll(line).associate { it.groupValues[1].lowercase() to it.groupValues[2] }

    /** Streams entries one at a time to [onChannel]. Returns the playlist EPG url if present. */
    suspend fun parse(reader: BufferedReader, playlistId: Long, onChannel: suspend (ChannelEntity) -> Unit): String? {
        var epgUrl: String? = null
        var name: String? = null; var logo: String? = null; var group: String? = null; var tvgId: String? = null
        var line = reader.readLine()
        while (line != null) {
            // Strips a leading byte order mark so the first line can still match #EXTM3U.
            line = line.trim().removePrefix("\uFEFF")
            if (line.isEmpty()) { line = reader.readLine(); continue }
            when {
                line.startsWith("#EXTM3U") -> {
                    val a = attrs(line); epgUrl = a["x-tvg-url"] ?: a["url-tvg"]
                }
                line.startsWith("#EXTINF") -> {
                    val a = attrs(line)
                    tvgId = a["tvg-id"]?.ifBlank { null }
                    logo = a["tvg-logo"]?.ifBlank { null }
                    // Keep the M3U's raw group-title.
                    group = a["group-title"]?.ifBlank { null }
                    // With no comma this is empty, so the name falls back to tvg-name.
                    val title = line.substringAfterLast(',', "").trim()
                    name = title.ifBlank { a["tvg-name"] }
                }
                // Used only when #EXTINF gave no group-title.
                line.startsWith("#EXTGRP:") -> if (group == null) group = line.removePrefix("#EXTGRP:").trim()
                !line.startsWith("#") -> {
                    val type = when {
                        "/movie/" in line -> "movie"
                        "/series/" in line -> "series"
                        else -> "live" // covers /live/ and any unrecognized stream type
                    }
                    onChannel(ChannelEntity(playlistId = playlistId, name = name ?: line, url = line,
                        logo = logo, groupTitle = group, tvgId = tvgId, kind = type))
                    // Reset so a URL without its own #EXTINF falls back to the URL as its name.
                    name = null; logo = null; group = null; tvgId = null
                }
            }
            line = reader.readLine()
        }
        return epgUrl
    }
}
