package com.syvoto.app.ui

import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.syvoto.app.AppSettings
import com.syvoto.app.LocalContext
import kotlinx.coroutines.delay

@Composable
internal fun AppUiContent(vm: MainViewModel) {
    val playing by vm.playing.collectAsState()
    val series by vm.openSeries.collectAsState()
    val replay by vm.replayChannel.collectAsState()
    val movie by vm.openMovie.collectAsState()
    val profiles by vm.profiles.collectAsState()
    val activeProfile by vm.activeProfile.collectAsState()
    var profileChosen by rememberSaveable { mutableStateOf(false) }
    // First-launch welcome; the profile picker follows it in the dispatch below.
    val ctx = LocalContext.current
    var welcomed by remember { mutableStateOf(AppSettings.welcomed(ctx)) }
    // Brief splash on cold start; saved across rotation so it doesn't replay.
    var splash by rememberSaveable { mutableStateOf(true) }
    // Saveable so the current screen survives rotation / process death.
    var screen by rememberSaveable { mutableStateOf(Screen.Home) }
    // Keyed on Unit, so it runs once per composition entry. If rotation restarts it, splash is
    // already false.
    LaunchedEffect(Unit) { delay(1500); splash = false }
    val home: () -> Unit = { screen = Screen.Home }
    val kind by vm.kind.collectAsState()
    val gridMovies = key(kind) { rememberLazyGridState() }   // fresh grid scroll when the kind changes
    // Series-detail state: the keyed episode list scroll and the remember(seriesUrl) season reset
    // on a different show.
    val seriesUrl = series?.channel?.url
    // Null means no season picked yet; it resets whenever seriesUrl changes, including to null.
    var season by remember(seriesUrl) { mutableStateOf<Int?>(null) }
    val epList = key(seriesUrl) { rememberLazyListState() }
    // The guide's scroll state is hoisted above the dispatch, so opening the player or a detail
    // screen (which removes GuideScreen from composition) doesn't reset the position.
    val guideList = rememberLazyListState()
    val guideScroll = rememberScrollState()
    val guideState = remember { GuideState(guideList, guideScroll) }
    // A state-driven dispatch, not a NavHost.
    when {
        splash -> SplashScreen()
        // Persist the flag before flipping local state so a relaunch skips the welcome; the cloud
        // sync starts only once it is accepted.
        !welcomed -> WelcomeScreen { AppSettings.setWelcomed(ctx); welcomed = true; vm.syncCloud() }
        // The picker is shown only when there is a real choice: more than one profile, an active
        // profile, and that profile not marked kids. profileChosen is saveable, so it is asked
        // once per saved state, not on every rotation.
        !profileChosen && profiles.size > 1 && activeProfile != null && activeProfile?.kids != true -> ProfilesScreen(vm) { profileChosen = true }
        // Live is checked before playing, so it stays on screen while a channel plays. An open
        // replay channel still takes precedence over it.
        screen == Screen.Live && replay == null -> LiveScreen(vm) { screen = it }  // not player-gated
        // Ordered checks: the first match wins. Splash, welcome and profile picking sit above
        // everything, so none of the screens below can show until they clear.
        playing != null -> PlayerScreen(vm, playing!!)
        series != null -> SeriesScreen(vm, series!!, season, { season = it }, epList)
        movie != null -> MovieScreen(vm, movie!!)
        replay != null -> ReplayProgramsScreen(vm, replay!!)
        screen == Screen.Catalog -> CatalogScreen(vm, gridMovies) { screen = it }
        screen == Screen.Replay -> ReplayScreen(vm, home)
        screen == Screen.Guide -> GuideScreen(vm, guideState, home)
        screen == Screen.Search -> SearchScreen(vm, home)
        screen == Screen.Profiles -> ProfilesScreen(vm, home)
        screen == Screen.Servers -> ServersScreen(vm, home)
        screen == Screen.Settings -> SettingsScreen(vm, home)
        else -> DashboardScreen(vm) { screen = it }
    }
}
