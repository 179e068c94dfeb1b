package com.syvoto.app.ui

import com.syvoto.app.data.GroupCount

private val SEARCH_LIMIT = 30

private val MAX_DIGITS = 5

private val DIGIT_WAIT_MS = 2000L

private val MIN_SAVED_MS = 15000L

private val FINISHED_AT = 0.95

private val DAY_MS = 24 * 60 * 60 * 1000L

/**
 * Kids hide locked groups; otherwise the same list instance is returned unfiltered.
 */
internal fun forProfile(list: List<GroupCount>, kids: Boolean): List<GroupCount> =
    if (kids) list.filterNot { it.locked } else list
