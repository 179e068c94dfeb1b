/*
 * Holds a track's numeric id together with its name.
 */
package com.syvoto.app.ui

/**
 * Two tracks are equal only when id and name both match.
 */
data class Track(val id: Int, val name: String)
