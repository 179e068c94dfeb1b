package com.syvoto.app

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.syvoto.app.ui.AppUiContent
import com.syvoto.app.ui.MainViewModel
import java.awt.KeyboardFocusManager

/** The main window's state, so the player can switch it to full screen. */
val LocalWindowState = staticCompositionLocalOf<WindowState?> { null }

/**
 * The list is in digit order, so indexOf gives the digit typed: Key.Seven is at index 7. Any other
 * key gives -1.
 */
private val DIGITS = listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)

fun main() {
    // The language is chosen before the view model and the window exist, so the first frame
    // already reads the chosen texts.
    val ctx = Context()
    Strings.use(AppLocale.get(ctx))
    val vm = MainViewModel(ctx)
    // A reminder opens its channel through the view model, by the reminder's url and playlist id.
    Reminders.onOpen = { vm.openFromReminder(it.url, it.playlistId) }
    vm.autoRefresh()
    application {
        val state = rememberWindowState(size = DpSize(1280.dp, 800.dp))
        val pip by vm.inPip.collectAsState()
        // Compact mode: a small window on top of the others, back to the normal size after.
        LaunchedEffect(pip) {
            // The placement goes back to Floating first, so the new size also applies when the
            // window was maximised or full screen.
            state.placement = WindowPlacement.Floating
            // The normal size is the same 1280×800 that the window opens with.
            state.size = if (pip) DpSize(480.dp, 300.dp) else DpSize(1280.dp, 800.dp)
        }
        // remember loads the icon resource once, not on every recomposition.
        val icon = remember { BitmapPainter(openResource("img/icon.png").use { loadImageBitmap(it) }) }
        Window(
            onCloseRequest = ::exitApplication, state = state, title = stringResource(R.string.app_name),
            icon = icon, alwaysOnTop = pip,
            onKeyEvent = { e ->
                if (e.type != KeyEventType.KeyDown) false
                else if (e.key == Key.Escape) Back.press()
                // A focused text field (it takes input-method requests) keeps its digits.
                else if (KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.inputMethodRequests != null) false
                else DIGITS.indexOf(e.key).let { it >= 0 && vm.enterDigit(it) }
            },
        ) {
            // Only Arabic lays out right to left. Reading language.value here rebuilds the window
            // content when the language changes.
            val rtl = Strings.language.value == "ar"
            CompositionLocalProvider(
                LocalContext provides ctx, LocalWindowState provides state,
                LocalLayoutDirection provides if (rtl) LayoutDirection.Rtl else LayoutDirection.Ltr,
            ) {
                MaterialTheme(colorScheme = darkColorScheme()) {
                    // Like an activity's recreate(), a new revision rebuilds the content with its
                    // saved state restored: it leaves for one frame (saving its state), then returns.
                    val saved = rememberSaveableStateHolder()
                    // Reading intValue here makes this block recompose whenever the revision
                    // changes.
                    val revision = ctx.revision.intValue
                    // It starts equal to the revision, so the first frame shows the content
                    // without the one-frame gap.
                    var built by remember { mutableIntStateOf(revision) }
                    Surface(Modifier.fillMaxSize()) {
                        // (No key() here: it would change the keys the saved state is stored under.)
                        if (built != revision) SideEffect { built = revision }
                        else saved.SaveableStateProvider("app") { AppUiContent(vm) }
                    }
                }
            }
        }
    }
}
