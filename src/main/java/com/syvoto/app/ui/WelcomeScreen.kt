/*
 * Shows the first-launch welcome as a centred, scrollable column with a title, body text, a text
 * button that opens the privacy policy in a dialog, and an accept button wired straight to
 * onAccept. The only state is whether that dialog is open. Opening or closing it never calls
 * onAccept, and accepting does not require opening the policy first.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syvoto.app.R
import com.syvoto.app.stringResource

/** First-launch welcome with the privacy policy; [onAccept] is called once accepted. */
@Composable
fun WelcomeScreen(onAccept: () -> Unit) {
    // Plain remember, so an open policy dialog is not kept if the screen is composed anew.
    var privacy by remember { mutableStateOf(false) }
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        // widthIn before fillMaxWidth fills the width up to 560 dp: a 400 dp wide screen uses all
        // 400 dp, a 1000 dp one only 560. The scroll keeps the accept button reachable on short
        // screens or with large fonts.
        Column(
            Modifier.widthIn(max = 560.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(stringResource(R.string.welcome_title), style = MaterialTheme.typography.headlineMedium)
            Text(
                stringResource(R.string.welcome_text),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
            TextButton(onClick = { privacy = true }) { Text(stringResource(R.string.privacy_policy)) }
            Button(onClick = onAccept) { Text(stringResource(R.string.welcome_accept)) }
        }
    }
    // Composed outside the Box, since AlertDialog draws in its own window over the screen.
    if (privacy) {
        // The policy text is wrapped in a scrolling column so a long policy scrolls inside the
        // dialog rather than overflowing it.
        AlertDialog(
            onDismissRequest = { privacy = false },
            title = { Text(stringResource(R.string.privacy_policy)) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) { Text(stringResource(R.string.privacy_text)) }
            },
            confirmButton = { TextButton(onClick = { privacy = false }) { Text(stringResource(R.string.close)) } },
        )
    }
}
