package com.syvoto.app.ui

import com.syvoto.app.data.ChannelItem

/** What a global search found, per kind. */
data class SearchResults(val live: List<ChannelItem>, val movies: List<ChannelItem>, val series: List<ChannelItem>)
