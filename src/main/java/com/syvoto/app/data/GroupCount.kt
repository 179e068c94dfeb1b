/*
 * Holds a group's channel count and lock flag; a null name yields a null key.
 */
package com.syvoto.app.data

data class GroupCount(val name: String?, val count: Int, val locked: Boolean, val playlistId: Long) {
    val key: GroupKey? get() = name?.let { GroupKey(playlistId, it) }
}
