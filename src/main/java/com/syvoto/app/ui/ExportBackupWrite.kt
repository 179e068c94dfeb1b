package com.syvoto.app.ui

import com.syvoto.app.Context

import java.io.File

/** Writes the exported backup text to [file] as UTF-8. */
internal suspend fun exportBackupWrite(app: Context, file: File, text: String) {
    // toByteArray() defaults to UTF-8; use closes the stream even if writing fails.
    app.contentResolver.openOutputStream(file)!!.use { it.write(text.toByteArray()) }
}
