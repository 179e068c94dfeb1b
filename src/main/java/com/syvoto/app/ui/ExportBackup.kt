package com.syvoto.app.ui

import com.syvoto.app.AppSettings
import com.syvoto.app.Context
import com.syvoto.app.data.Repository
import com.syvoto.app.data.exportBackupString
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Exports the repository data together with all settings, writes it to [file] and reports success to [onDone]. */
suspend fun runExportBackup(
    onDone: (Boolean) -> Unit,
    model: MainViewModel,
    app: Context,
    file: File
) = onDone(
    runCatching {
        // Both the export and the file write sit inside runCatching, so a failure in either step
        // reports false instead of throwing.
        val text = model.repo.exportBackupString(AppSettings.exportAll(app))
        // Only the file write is moved to the IO dispatcher; building the export text runs on the
        // caller's dispatcher.
        withContext(Dispatchers.IO) { exportBackupWrite(app, file, text) }
    }.isSuccess
)
