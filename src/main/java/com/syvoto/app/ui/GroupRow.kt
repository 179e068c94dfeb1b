/*
 * Shared pieces of the group lists: row colours, a row with an optional drawn padlock, a count of
 * visible channels, a grid-scroll helper and the PIN dialog. UnlockDialog is driven by a
 * MutableState<GroupKey?> that the caller owns. Setting it to a key shows the dialog for that
 * group. Dismiss, cancel and a correct PIN each write null back, which closes it. A wrong PIN
 * keeps the dialog open and marks the field as an error.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.syvoto.app.AppSettings
import com.syvoto.app.LocalContext
import com.syvoto.app.R
import com.syvoto.app.data.GroupCount
import com.syvoto.app.data.GroupKey
import com.syvoto.app.stringResource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Background of rows and of tiles still loading. */
val rowColor = Color(0xFF262B33)

/** Background of the selected row. */
val selectedColor = Color(0xFF2F5DA8)

/** One row of a group list: label, count, a lock mark when locked. */
@Composable
fun GroupRow(label: String, count: Int, selected: Boolean, locked: Boolean = false, onClick: () -> Unit) {
    // Modifier order matters: the outer padding leaves a 2dp uncoloured gap between rows, the
    // background and click area come next, and the inner padding sits inside the coloured,
    // clickable area.
    Row(
        Modifier.fillMaxWidth().padding(vertical = 2.dp)
            .background(if (selected) selectedColor else rowColor)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The padlock is drawn before the label only for locked groups.
        if (locked) LockMark()
        Text(label, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("$count", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** A padlock, drawn (no font here holds a lock character). */
@Composable
private fun LockMark() {
    val color = LocalContentColor.current
    Canvas(Modifier.padding(end = 8.dp).size(10.dp, 13.dp)) {
        // The shackle is the upper half of an oval spanning the middle 60% of the width. The
        // filled body covers the lower 55% of the height.
        drawArc(color, 180f, 180f, false, Offset(size.width * 0.2f, 1f), Size(size.width * 0.6f, size.height * 0.7f), style = Stroke(2.dp.toPx()))
        drawRect(color, Offset(0f, size.height * 0.45f), Size(size.width, size.height * 0.55f))
    }
}

/** Channels that "All" lists: every visible group but the locked ones not yet unlocked. */
fun visibleTotal(counts: List<GroupCount>): Int = counts.filterNot { it.locked }.sumOf { it.count }

/**
 * Launches the scroll in scope and returns at once. The jump to item 0 happens asynchronously.
 */
fun scrollToTop(scope: CoroutineScope, grid: LazyGridState) {
    scope.launch { grid.scrollToItem(0) }
}

/** Asks the PIN for a locked group; the right PIN unlocks this session and opens the group. */
@Composable
fun UnlockDialog(vm: MainViewModel, lockedGroup: MutableState<GroupKey?>) {
    // Returns without drawing anything while no group is waiting for its PIN.
    val key = lockedGroup.value ?: return
    val ctx = LocalContext.current
    // Keyed on the group, so asking for another group starts with an empty field and no error.
    var pin by remember(key) { mutableStateOf("") }
    var wrong by remember(key) { mutableStateOf(false) }
    // Used to give the PIN field focus as soon as the dialog opens.
    val focus = remember { FocusRequester() }
    AlertDialog(
        onDismissRequest = { lockedGroup.value = null },
        title = { Text(stringResource(R.string.pin_enter)) },
        text = {
            LaunchedEffect(key) { focus.requestFocus() }
            OutlinedTextField(pin, { pin = it; wrong = false }, Modifier.focusRequester(focus), singleLine = true,
                isError = wrong, label = { Text(if (wrong) stringResource(R.string.pin_wrong) else stringResource(R.string.pin_enter)) },
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword))
        },
        confirmButton = {
            TextButton({
                // A kids profile is never unlocked, whatever PIN it types.
                if (AppSettings.checkPin(ctx, pin) && !vm.kids.value) {
                    // On success: unlock the session, open the group, then clear the state to
                    // close the dialog. A wrong PIN keeps the typed text and sets wrong, which the
                    // next keystroke clears.
                    vm.unlock(); vm.showGroup(key); lockedGroup.value = null
                } else wrong = true
            }) { Text(stringResource(R.string.play)) }
        },
        dismissButton = { TextButton({ lockedGroup.value = null }) { Text(stringResource(R.string.cancel)) } },
    )
}
