package com.syvoto.app

import androidx.paging.PagingData
import androidx.paging.PagingDataEvent
import androidx.paging.PagingDataPresenter
import com.syvoto.app.data.ChannelItem
import com.syvoto.app.ui.MainViewModel
import java.nio.file.Files
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The stand-ins of stubs/ on free loopback ports, started once per test run. */
object StandIns {
    private val home = Files.createTempDirectory("syvoto-home").also {
        // The off-Windows vault keeps its key in the home folder: a test run uses its own.
        System.setProperty("user.home", it.toString())
    }
    /**
     * Started on first use. Port 0 lets the OS pick a free port, and the real URL is read from the
     * script's output.
     */
    val iptv: String by lazy { start("stubs/iptv.py", "--port", "0") }
    val cloud: String by lazy { start("stubs/cloud.py", *cloudArgs("0")) + "/api/v1/player/" }
    private fun cloudArgs(port: String) = arrayOf("--port", port, "--iptv", iptv, "--state", home.resolve("cloud.json").toString())
    private val processes = HashMap<String, Process>()

    /** Runs [block] with the cloud stand-in stopped, then starts it again behind the same URL. */
    fun <T> withCloudDown(block: () -> T): T {
        // waitFor makes sure the old process has exited before the block runs.
        processes.getValue("stubs/cloud.py").apply { destroy(); waitFor() }
        // The restart reuses the port parsed from the cloud URL (":8123/" gives 8123), so that URL
        // stays valid.
        try { return block() } finally { start("stubs/cloud.py", *cloudArgs(Regex(":(\\d+)/").find(cloud)!!.groupValues[1])) }
    }

    private fun start(script: String, vararg args: String): String {
        val p = ProcessBuilder("python3", script, *args).redirectErrorStream(true).start()
        processes[script] = p
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val reader = p.inputStream.bufferedReader()
        // The first output line must carry the URL; otherwise !! throws and the start fails.
        val url = Regex("http://127\\.0\\.0\\.1:\\d+").find(reader.readLine())!!.value
        // The remaining output is drained so a full pipe cannot block the process.
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
        return url
    }

    fun xtream(user: String = "demo") = com.syvoto.app.data.PlaylistEntity(name = "X $user", type = "xtream", url = iptv, username = user, password = user)
    fun m3u(user: String = "demo") = com.syvoto.app.data.PlaylistEntity(name = "M $user", type = "m3u",
        url = "$iptv/get.php?username=$user&password=$user&type=m3u_plus&output=ts")
}

/** A fresh data folder with the program's own Context and view model on it, as main() joins them. */
fun newApp(): Pair<Context, MainViewModel> {
    // Both properties are set before the Context is created.
    System.setProperty("pok.cloud", StandIns.cloud)
    System.setProperty("pok.data", Files.createTempDirectory("syvoto-data").toString())
    val ctx = Context()
    Strings.use("en")
    return ctx to MainViewModel(ctx)
}

/** Waits (up to [ms]) until [cond] holds. */
fun waitUntil(ms: Long = 20_000, cond: suspend () -> Boolean) = runBlocking {
    // Polls every 50 ms and throws a timeout once ms has passed.
    withTimeout(ms) { while (!cond()) delay(50) }
}

/** A paged [flow] of the view model as a screen presents it: the loaded items, after each load. */
fun MainViewModel.presented(flow: Flow<PagingData<ChannelItem>>): StateFlow<List<ChannelItem>> {
    val shown = MutableStateFlow(emptyList<ChannelItem>())
    val presenter = object : PagingDataPresenter<ChannelItem>() {
        override suspend fun presentPagingDataEvent(event: PagingDataEvent<ChannelItem>) { shown.value = snapshot().items }
    }
    // collectLatest drops an older PagingData as soon as a newer one arrives.
    viewModelScope.launch { flow.collectLatest(presenter::collectFrom) }
    return shown
}

/** Adds [p] through the view model and waits until its catalogue and guide are loaded. */
fun MainViewModel.addLoaded(p: com.syvoto.app.data.PlaylistEntity): Long {
    // The ids from before the add let the new playlist be picked out afterwards.
    val before = runBlocking { repo.dao.allPlaylists().map { it.id }.toSet() }
    addPlaylist(p)
    var id = 0L
    waitUntil { repo.dao.allPlaylists().firstOrNull { it.id !in before }?.let { id = it.id } != null }
    // Also stops when an error is set, so the returned id may belong to a playlist that failed to
    // load.
    waitUntil { status.value == 0 && repo.dao.tvgIds(id).isNotEmpty() && !repo.guideIsOld(id) || error.value != null }
    return id
}
