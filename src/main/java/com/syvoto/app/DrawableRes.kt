/*
 * Marker annotation with no members, for tagging drawable resource ids.
 */
package com.syvoto.app

annotation class DrawableRes
