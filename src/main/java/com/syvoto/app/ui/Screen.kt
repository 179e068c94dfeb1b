package com.syvoto.app.ui

/** The app's destinations; AppUiContent shows one at a time. */
enum class Screen { Home, Live, Catalog, Replay, Guide, Search, Profiles, Servers, Settings }
