package com.syvoto.app.data

import androidx.room.Transactor

/** Runs `VACUUM`, then truncates the WAL; returns the checkpoint statement's step result. */
internal suspend fun Transactor.compactDatabase(): Boolean {
    // VACUUM rebuilds the file through the WAL, so the checkpoint must run after it to truncate
    // what VACUUM wrote.
    usePrepared("VACUUM") { it.step() }
    // The result comes from the checkpoint step only. VACUUM's step result is discarded.
    return usePrepared("PRAGMA wal_checkpoint(TRUNCATE)") { it.step() }
}
