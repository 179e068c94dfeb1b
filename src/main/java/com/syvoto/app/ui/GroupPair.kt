/*
 * Pairs a playlist with a key string, the playlist first.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity

fun groupPair(
    p: PlaylistEntity,
    k: String
): Pair<PlaylistEntity, String> {
    return p to k
}
