package com.syvoto.app.ui

import com.syvoto.app.AppLocale
import com.syvoto.app.AppSettings
import com.syvoto.app.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Импорт резервной копии: настройки -> готово -> очередь плейлистов на фоновую загрузку. */
class ImportBackupTask(
    private val app: Context,
    private val backupFile: File,
    private val onDone: (Boolean) -> Unit,
    private val viewModel: MainViewModel
) {
    suspend fun run() {
        // Any failure while reading the backup is caught here, including one thrown on the IO
        // dispatcher. It is reported as onDone(false) before any settings or playlists change.
        val data = runCatching {
            withContext(Dispatchers.IO) { readBackupData(app, backupFile) }
        }.getOrNull()
        if (data == null) {
            onDone(false)
            return
        }
        // Флаг держится, пока идёт импорт
        viewModel.importing = true
        try {
            AppSettings.importAll(app, data.settings)
            val added = viewModel.repo.importBackup(data)
            viewModel.addActive(added)
            // onDone(true) fires before the added playlists load, so the caller sees success while
            // loading continues in this coroutine.
            onDone(true)
            // The restored language shows at once, as a language chip does.
            AppLocale.set(app, AppLocale.get(app)); app.recreate()
            // Загружаем добавленные плейлисты по очереди
            added.forEach { viewModel.load(it, quiet = false) }
        } finally {
            viewModel.importing = false
        }
    }
}
