package com.syvoto.app.ui

import com.syvoto.app.Context
import com.syvoto.app.data.Backup
import com.syvoto.app.data.BackupData
import java.io.File

/** Reads and parses a backup file's data. */
suspend fun readBackupData(app: Context, uri: File): BackupData =
    Backup.read(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.decodeToString())
