/*
 * Builds the settings page: a header with a back button over one scrolling column of cards, each
 * drawn by Section. Simple preferences go through Choice and the continue-watching switch, which
 * read a string from AppSettings when first composed and write it back on every change. Category
 * flags, PIN locking and category order go through MainViewModel flows keyed by the kind picked
 * near the top. Clearing runs view-model actions only after a confirmation dialog, and backup runs
 * them after a file is chosen. Most UI state uses plain remember, so it is read again from
 * AppSettings and the view model whenever the screen is composed anew.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.syvoto.app.AppLocale
import com.syvoto.app.AppSettings
import com.syvoto.app.BackHandler
import com.syvoto.app.LocalContext
import com.syvoto.app.R
import com.syvoto.app.chooseFile
import com.syvoto.app.data.FLAG_HIDDEN
import com.syvoto.app.data.FLAG_LOCKED
import com.syvoto.app.stringResource

@Composable
fun SettingsScreen(vm: MainViewModel, onBack: () -> Unit) {
    // Enabled unconditionally, so the system back gesture does the same as the header's back
    // button while this screen is composed.
    BackHandler(true) { onBack() }
    val ctx = LocalContext.current
    // Plain remember, so the kind starts at "live" again each time this screen is composed anew.
    var kind by remember { mutableStateOf("live") }
    // Seeded from the stored locale so that the matching chip starts selected.
    var lang by remember { mutableStateOf(AppLocale.get(ctx)) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text(stringResource(R.string.back)) }
            Text(stringResource(R.string.nav_settings), style = MaterialTheme.typography.titleLarge)
        }
        // Every card sits in this one scrolling column, which is why the long category lists below
        // cap their own height before scrolling.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Section(R.string.language) {
                // The system entry is placed before AppLocale.supported, the same (code, label)
                // list that the strings test iterates.
                Chips(listOf("" to stringResource(R.string.lang_system)) + AppLocale.supported, lang) {
                    // lang is updated so the selected chip moves at once, and the choice is stored
                    // before ctx.recreate() is called, so anything that rereads AppLocale
                    // afterwards sees it.
                    lang = it; AppLocale.set(ctx, it); ctx.recreate()
                }
            }
            // The kind chosen here applies to the three category sections below.
            Section(null) {
                // These three strings are the kind values that the sections below hand to the view
                // model.
                Chips(listOf("live" to stringResource(R.string.nav_live_tab), "movie" to stringResource(R.string.nav_movies),
                    "series" to stringResource(R.string.nav_series)), kind) { kind = it }
            }
            Section(R.string.hidden_categories, R.string.hidden_hint) { FlagList(vm, kind, FLAG_HIDDEN) }
            PinSection(vm, kind)
            OrderSection(vm, kind)
            // Each option pairs the string stored in AppSettings with its label resource; only the
            // string is stored, never the label.
            Choice(R.string.subtitle_size, AppSettings.SUBTITLE_SIZE, AppSettings.DEFAULT_SUBTITLE_SIZE, null,
                "small" to R.string.size_small, "medium" to R.string.size_medium, "large" to R.string.size_large,
                "xlarge" to R.string.size_xlarge)
            Choice(R.string.stream_format, AppSettings.STREAM_FORMAT, AppSettings.DEFAULT_STREAM_FORMAT, R.string.format_hint,
                "default" to R.string.format_default, "hls" to R.string.format_hls, "ts" to R.string.format_ts)
            Choice(R.string.buffer_size, AppSettings.BUFFER_SIZE, AppSettings.DEFAULT_BUFFER_SIZE, R.string.buffer_hint,
                "small" to R.string.size_small, "medium" to R.string.size_medium, "large" to R.string.size_large)
            Choice(R.string.aspect_title, AppSettings.ASPECT, AppSettings.DEFAULT_ASPECT, null,
                "fit" to R.string.aspect_fit, "fill" to R.string.aspect_fill)
            Choice(R.string.auto_refresh, AppSettings.AUTO_REFRESH, AppSettings.DEFAULT_AUTO_REFRESH, R.string.auto_refresh_hint,
                "daily" to R.string.refresh_daily, "weekly" to R.string.refresh_weekly, "off" to R.string.sleep_off)
            Section(R.string.continue_watching, R.string.continue_hint) {
                // Read once per composition of this section; the switch shows on only when the
                // stored string is exactly "on", so any other value shows it off.
                var on by remember {
                    mutableStateOf(AppSettings.get(ctx, AppSettings.CONTINUE_WATCHING, AppSettings.DEFAULT_CONTINUE_WATCHING) == "on")
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.option_on), Modifier.weight(1f))
                    // The new state is written at once as "on" or "off", matching how it is read
                    // above.
                    Switch(on, { on = it; AppSettings.set(ctx, AppSettings.CONTINUE_WATCHING, if (it) "on" else "off") })
                }
            }
            ClearSection(vm)
            BackupSection(vm)
            Section(R.string.privacy_policy) {
                var show by remember { mutableStateOf(false) }
                OutlinedButton({ show = true }) { Text(stringResource(R.string.privacy_policy)) }
                // The dialog's text scrolls by itself, so a policy longer than the dialog can
                // still be read in full.
                if (show) AlertDialog(
                    onDismissRequest = { show = false },
                    title = { Text(stringResource(R.string.privacy_policy)) },
                    text = { Text(stringResource(R.string.privacy_text), Modifier.verticalScroll(rememberScrollState())) },
                    confirmButton = { TextButton({ show = false }) { Text(stringResource(R.string.close)) } },
                )
            }
        }
    }
}

/** A small card: optional title and hint above the content. */
@Composable
private fun Section(title: Int?, hint: Int? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A null title or hint is skipped, so Section(null) gives an untitled card.
            title?.let { Text(stringResource(it), style = MaterialTheme.typography.titleMedium) }
            hint?.let {
                Text(stringResource(it), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            content()
        }
    }
}

/** One chip per (value, label); the chip of [selected] is on. */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun Chips(options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // At most one chip is on, and none is on if selected matches no value; a tap only reports
        // the value, because the caller owns the selection.
        for ((value, label) in options) FilterChip(value == selected, { onSelect(value) }, { Text(label) })
    }
}

/** Title + chips for one setting, read from and written to AppSettings. */
@Composable
private fun Choice(title: Int, key: String, default: String, hint: Int?, vararg options: Pair<String, Int>) {
    val ctx = LocalContext.current
    // remember has no key, so the stored value is read once per composition of this call site;
    // after that it changes only locally and is written through to AppSettings.
    var value by remember { mutableStateOf(AppSettings.get(ctx, key, default)) }
    Section(title, hint) {
        Chips(options.map { (v, label) -> v to stringResource(label) }, value) { value = it; AppSettings.set(ctx, key, it) }
    }
}

/** Category names of [kind], each with a checkbox for [flag]. */
@Composable
private fun FlagList(vm: MainViewModel, kind: String, flag: String) {
    // Keyed by kind, so a new flow is requested only when kind changes; until that flow emits, the
    // list is empty and no rows are drawn.
    val names by remember(kind) { vm.categories(kind) }.collectAsState(emptyList())
    // Keyed by both kind and flag, so the FLAG_HIDDEN and FLAG_LOCKED lists never share a flow.
    val flagged by remember(kind, flag) { vm.flaggedCategories(kind, flag) }.collectAsState(emptyList())
    // The parent column already scrolls vertically, and a nested verticalScroll needs a bounded
    // height, so this list is capped at 320 dp and scrolls inside that space.
    Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
        for (name in names) {
            // The checkbox state comes only from the flagged list, with no local copy, so a box
            // changes only after the flow emits again.
            val on = name in flagged
            // A tap on the row sends the inverse of the shown state, while the checkbox sends its
            // own new value; both go to setCategoryFlag.
            Row(Modifier.fillMaxWidth().clickable { vm.setCategoryFlag(kind, name, flag, !on) },
                verticalAlignment = Alignment.CenterVertically) {
                Checkbox(on, { vm.setCategoryFlag(kind, name, flag, it) })
                Text(name)
            }
        }
    }
}

/**
 * A single-line field whose characters are masked on screen by PasswordVisualTransformation; value
 * and onChange still carry the plain text.
 */
@Composable
private fun PinField(value: String, label: Int, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, singleLine = true, label = { Text(stringResource(label)) },
        visualTransformation = PasswordVisualTransformation())
}

/** Sets or changes the parental PIN; with a PIN, also the locked categories, once it is entered. */
@Composable
private fun PinSection(vm: MainViewModel, kind: String) {
    val ctx = LocalContext.current
    // Read once; after that it is only set locally, to true, when a PIN is saved.
    var hasPin by remember { mutableStateOf(AppSettings.hasPin(ctx)) }
    // Change flow: opened, then the current PIN verified (which also opens the locked categories).
    var changing by remember { mutableStateOf(false) }
    var verified by remember { mutableStateOf(false) }
    var current by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<Int?>(null) }
    // reset clears the whole flow, including verified, so cancelling also hides the
    // locked-category list.
    val reset = { changing = false; verified = false; current = ""; pin = ""; confirm = ""; error = null }
    Section(R.string.parental_control) {
        // The branches are tried in order, so a stored PIN with no change under way shows only the
        // change button. The new-PIN form appears either when there is no PIN at all or after the
        // current PIN is verified.
        when {
            hasPin && !changing -> OutlinedButton({ changing = true }) { Text(stringResource(R.string.pin_change)) }
            hasPin && !verified -> {
                PinField(current, R.string.pin_enter) { current = it; error = null }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A wrong PIN sets pin_wrong and leaves verified false, so the form stays on
                    // this step; typing again clears the message.
                    Button({ verified = AppSettings.checkPin(ctx, current); error = if (verified) null else R.string.pin_wrong }) {
                        Text(stringResource(R.string.pin_change))
                    }
                    TextButton(reset) { Text(stringResource(R.string.cancel)) }
                }
            }
            else -> {
                PinField(pin, R.string.pin_new) { pin = it; error = null }
                PinField(confirm, R.string.pin_confirm) { confirm = it; error = null }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // verified is set after reset(), which would otherwise clear it, so the locked
                    // list stays open after saving even though the change button is shown again.
                    Button({
                        // Example: pin "1234" with confirm "1243" only sets pin_mismatch, and
                        // nothing is stored; matching values are stored and hasPin becomes true.
                        // Save stays disabled while pin is empty.
                        if (pin != confirm) error = R.string.pin_mismatch
                        else { AppSettings.setPin(ctx, pin); hasPin = true; reset(); verified = true }
                    }, enabled = pin.isNotEmpty()) { Text(stringResource(R.string.save)) }
                    // Cancel appears only in the change flow; when the first PIN is being set
                    // there is no earlier step to return to.
                    if (changing) TextButton(reset) { Text(stringResource(R.string.cancel)) }
                }
            }
        }
        error?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        // The hint appears whenever a PIN exists, while the locked list also needs verified, which
        // is set by checking the current PIN or by saving a new one.
        if (hasPin) {
            Text(stringResource(R.string.locked_hint), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.bodySmall)
            if (verified) FlagList(vm, kind, FLAG_LOCKED)
        }
    }
}

/** The display order of [kind]'s categories with move buttons. */
@Composable
private fun OrderSection(vm: MainViewModel, kind: String) {
    // Keyed by kind like FlagList, and empty until the flow first emits.
    val order by remember(kind) { vm.categoryOrder(kind) }.collectAsState(emptyList())
    Section(R.string.category_order, R.string.order_hint) {
        Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
            order.forEachIndexed { i, name ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(name, Modifier.weight(1f))
                    // With up passed as -1 and down as 1, -i is the offset from row i to the top,
                    // e.g. -3 for the fourth row; the first row has nothing above it, so its top
                    // and up buttons are disabled.
                    TextButton({ vm.moveCategory(kind, name, -i) }, enabled = i > 0) { Text(stringResource(R.string.move_top)) }
                    TextButton({ vm.moveCategory(kind, name, -1) }, enabled = i > 0) { Text(stringResource(R.string.move_up)) }
                    // The last row cannot move down, so with a single category every move button
                    // is disabled.
                    TextButton({ vm.moveCategory(kind, name, 1) }, enabled = i < order.lastIndex) {
                        Text(stringResource(R.string.move_down))
                    }
                }
            }
        }
        // Resets only the order of the kind currently selected.
        OutlinedButton({ vm.resetCategoryOrder(kind) }) { Text(stringResource(R.string.order_reset)) }
    }
}

/** History and cache clearing, each confirmed first. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ClearSection(vm: MainViewModel) {
    // Holds the confirm text and the action of the pending clear; null means no dialog is shown.
    var asking by remember { mutableStateOf<Pair<Int, () -> Unit>?>(null) }
    // done is set only after a confirmed action, and opening another dialog clears it first, so an
    // old notice never sits under a new question.
    var done by remember { mutableStateOf(false) }
    // The trailing Unit gives each lambda the type () -> Unit whatever the view-model call
    // returns, which matches the type held by asking.
    val actions = listOf(
        Triple(R.string.clear_movies_history, R.string.clear_movies_confirm) { vm.clearHistory("movie"); Unit },
        Triple(R.string.clear_series_history, R.string.clear_series_confirm) { vm.clearHistory("series"); Unit },
        Triple(R.string.clear_cache, R.string.clear_cache_confirm) { vm.clearCache(); Unit },
    )
    Section(null) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((label, confirm, action) in actions) {
                OutlinedButton({ done = false; asking = confirm to action }) { Text(stringResource(label)) }
            }
        }
        if (done) Text(stringResource(R.string.clear_done), color = MaterialTheme.colorScheme.primary)
    }
    // Composed outside the card, since AlertDialog shows in its own window. Dismissing or
    // cancelling clears asking without running the action, so done stays false.
    asking?.let { (text, action) ->
        AlertDialog(
            onDismissRequest = { asking = null },
            text = { Text(stringResource(text)) },
            confirmButton = { TextButton({ action(); asking = null; done = true }) { Text(stringResource(R.string.clear_action)) } },
            dismissButton = { TextButton({ asking = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** Export or import a backup file. */
@Composable
private fun BackupSection(vm: MainViewModel) {
    // Set from the view model's callbacks, which may run off the UI thread.
    var message by rememberSaveable { mutableStateOf<Int?>(null) }
    // Both buttons share one message, so the result of the last finished operation replaces any
    // earlier one.
    Section(R.string.backup, R.string.backup_warning) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button({
                // If chooseFile returns null, nothing is exported; otherwise the given name goes
                // with the save request.
                chooseFile(save = true, "syvoto-backup.json")?.let {
                    // The callback reports success as a Boolean; export and import show the same
                    // backup_failed text on failure.
                    vm.exportBackup(it) { ok -> message = if (ok) R.string.backup_saved else R.string.backup_failed }
                }
            }) { Text(stringResource(R.string.backup_export)) }
            OutlinedButton({
                // Opens a file with save = false; as with export, a null result does nothing.
                chooseFile(false, "")?.let {
                    vm.importBackup(it) { ok -> message = if (ok) R.string.backup_loaded else R.string.backup_failed }
                }
            }) { Text(stringResource(R.string.backup_import)) }
        }
        message?.let { Text(stringResource(it)) }
    }
}
