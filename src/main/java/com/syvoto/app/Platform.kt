/*
 * Supplies Compose-facing helpers for a desktop JVM program: a composition local for Context,
 * classpath resource loading, a shared Coil image loader, a back handler, localized strings,
 * drawable painters and a native file chooser. The painter functions read img/<name>.png or
 * img/<name>.xml through openResource, taking the name from R.drawableNames. Decoded images are
 * cached with remember, so a file is read again only when its key changes.
 */
package com.syvoto.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.res.loadXmlImageVector
import coil3.ImageLoader
import coil3.PlatformContext
import coil3.SingletonImageLoader
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.InputStream
import org.xml.sax.InputSource

/**
 * Has no default, so reading it in a composition that provides no Context throws.
 */
val LocalContext = staticCompositionLocalOf<Context> { error("no context") }

/** A classpath resource of the program, e.g. "img/icon.png". */
fun openResource(path: String): InputStream =
    checkNotNull(Context::class.java.classLoader.getResourceAsStream(path)) { "no resource $path" }

/**
 * Ignores its receiver: every Context gets the same process-wide Coil loader.
 */
val Context.imageLoader: ImageLoader get() = SingletonImageLoader.get(PlatformContext.INSTANCE)

@Composable
fun BackHandler(enabled: Boolean, onBack: () -> Unit) {
    // Created once per call site; SideEffect then copies the latest enabled flag and lambda into
    // it after each successful recomposition, so the registered handler runs the current onBack.
    val handler = remember { Back.Handler(enabled, onBack) }
    SideEffect { handler.enabled = enabled; handler.action = onBack }
    // Keyed on Unit, so the handler is added once and removed only when this composable leaves the
    // composition.
    DisposableEffect(Unit) { Back.add(handler); onDispose { Back.remove(handler) } }
}

@Composable
fun stringResource(id: Int, vararg args: Any): String {
    // Reading the language state makes callers recompose when the language changes
    @Suppress("UNUSED_VARIABLE") val language = Strings.language.value
    return Strings.get(id, *args)
}

@Composable
fun painterResource(id: Int): Painter {
    // Ids are offset before indexing: an id of 9003 reads drawableNames[2].
    val name = R.drawableNames[id - 9001]
    val density = LocalDensity.current
    return if (name == "splash_logo") {
        // Only the splash logo is a PNG bitmap; it is decoded once per call site, with no key.
        remember { BitmapPainter(openResource("img/$name.png").use { loadImageBitmap(it) }) }
    } else {
        // Keyed on the id, and on density because loadXmlImageVector converts dp sizes with the
        // density passed in.
        val vector = remember(id, density) {
            openResource("img/$name.xml").use { loadXmlImageVector(InputSource(it), density) }
        }
        rememberVectorPainter(vector)
    }
}

@Composable
fun ImageVector.Companion.vectorResource(id: Int): ImageVector {
    val density = LocalDensity.current
    return remember(id, density) {
        openResource("img/${R.drawableNames[id - 9001]}.xml")
            .use { loadXmlImageVector(InputSource(it), density) }
    }
}

fun chooseFile(save: Boolean, suggested: String): File? {
    // AWT FileDialog is modal, so setting isVisible blocks until the user closes it.
    val dialog = FileDialog(null as Frame?, "Pok Player", if (save) FileDialog.SAVE else FileDialog.LOAD)
    dialog.file = suggested
    dialog.isVisible = true
    // A cancelled dialog leaves file null, which makes this return null.
    val name = dialog.file ?: return null
    return File(dialog.directory, name)
}
