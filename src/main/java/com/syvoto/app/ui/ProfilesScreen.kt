package com.syvoto.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.syvoto.app.AppSettings
import com.syvoto.app.BackHandler
import com.syvoto.app.LocalContext
import com.syvoto.app.R
import com.syvoto.app.data.ProfileEntity
import com.syvoto.app.stringResource

private val tileShape = RoundedCornerShape(12.dp)

/** Profile picker (at start-up and from home): pick, add, edit or delete profiles. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProfilesScreen(vm: MainViewModel, onDone: () -> Unit) {
    BackHandler(true) { onDone() }
    val profiles by vm.profiles.collectAsState()
    val active by vm.activeProfile.collectAsState()
    var editing by remember { mutableStateOf<ProfileEntity?>(null) }
    var deleting by remember { mutableStateOf<ProfileEntity?>(null) }
    val tile = Modifier.width(240.dp).clip(tileShape)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.who_watching), Modifier.padding(bottom = 24.dp), style = MaterialTheme.typography.headlineMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(16.dp)) {
            for (p in profiles) {
                val border = if (p.id == active?.id) MaterialTheme.colorScheme.primary else Color.Transparent
                Column(tile.border(2.dp, border, tileShape).background(rowColor).clickable { vm.selectProfile(p.id); onDone() }
                    .padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(p.name, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (p.kids) Text(stringResource(R.string.profile_kids), color = MaterialTheme.colorScheme.tertiary,
                        style = MaterialTheme.typography.labelSmall)
                    Row {
                        TextButton({ editing = p }) { Text(stringResource(R.string.edit_profile), maxLines = 1) }
                        if (profiles.size > 1) TextButton({ deleting = p }) { Text(stringResource(R.string.delete), maxLines = 1) }
                    }
                }
            }
            Text("+ " + stringResource(R.string.add_profile),
                tile.background(rowColor).clickable { editing = ProfileEntity(name = "", kids = false) }.padding(36.dp))
        }
    }
    editing?.let { p -> ProfileDialog(vm, p) { editing = null } }
    deleting?.let { p ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            title = { Text(stringResource(R.string.delete)) },
            text = { Text(p.name) },
            confirmButton = { TextButton({ vm.deleteProfile(p.id); deleting = null }) { Text(stringResource(R.string.delete)) } },
            dismissButton = { TextButton({ deleting = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/** Add (id 0) or edit a profile; kids mode needs a parental PIN to exist. */
@Composable
private fun ProfileDialog(vm: MainViewModel, p: ProfileEntity, onClose: () -> Unit) {
    val ctx = LocalContext.current
    var name by remember { mutableStateOf(p.name) }
    var kids by remember { mutableStateOf(p.kids) }
    var needPin by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(stringResource(if (p.id == 0L) R.string.add_profile else R.string.edit_profile)) },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, singleLine = true, label = { Text(stringResource(R.string.profile_name)) })
                Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(stringResource(R.string.profile_kids))
                        Text(stringResource(R.string.profile_kids_hint), style = MaterialTheme.typography.bodySmall)
                    }
                    Switch(kids, { on -> needPin = on && !AppSettings.hasPin(ctx); if (!needPin) kids = on })
                }
                if (needPin) Text(stringResource(R.string.profile_need_pin), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton({
                val n = name.trim()
                if (p.id == 0L) vm.addProfile(n, kids) else vm.updateProfile(p.copy(name = n, kids = kids))
                onClose()
            }, enabled = name.isNotBlank()) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClose) { Text(stringResource(R.string.cancel)) } },
    )
}
