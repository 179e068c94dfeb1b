package com.syvoto.app.data

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import androidx.sqlite.execSQL
import java.io.File
import kotlinx.coroutines.Dispatchers

/**
 * Stored as text in category_flags.flag and spliced into VISIBLE, so renaming a value leaves rows
 * saved under the old one unmatched.
 */
const val FLAG_HIDDEN = "hidden"
const val FLAG_LOCKED = "locked"

/**
 * Every per-profile query filters through this subquery, so it returns null and matches nothing if
 * the session row is absent.
 */
private const val ME = "(SELECT profileId FROM session)"

// 0 means no expiry
const val EXPIRY_UNLIMITED = 0L

// A reminder keys on the programme's start and the channel url
fun reminderKey(url: String, start: Long) = "$start|$url"

// A poster's ring comes from its most recently updated unfinished row (or any row if all are finished); a series groups its episodes
fun posterProgress(list: List<WatchProgress>): Map<String, Float> =
    list.groupBy { it.seriesUrl ?: it.url }
        .mapValues { (_, rows) -> (rows.filter { !it.finished }.ifEmpty { rows }).maxBy { it.updatedAt }.fraction }
        .filterValues { it > 0f }

// Runs the block in an immediate transaction on the writer connection.
suspend fun <T> RoomDatabase.withTransaction(block: suspend () -> T): T =
    useWriterConnection { it.immediateTransaction { block() } }

// what a category lives under
private const val SAME_CATEGORY = "x.playlistId = c.playlistId AND x.kind = c.kind AND x.name = c.groupTitle"

// categories with a saved position first, the rest in the playlist's own order
private const val CATEGORY_ORDER =
    "COALESCE((SELECT x.position FROM category_order x WHERE $SAME_CATEGORY), ${Int.MAX_VALUE}), MIN(c.id)"

// leaves out hidden categories, and locked ones unless unlocked
private const val VISIBLE =
    "NOT EXISTS (SELECT 1 FROM category_flags x WHERE $SAME_CATEGORY\n" +
    "             AND (x.flag = '$FLAG_HIDDEN' OR (x.flag = '$FLAG_LOCKED' AND :unlocked = 0)))"

// channels filtered by playlist, kind, visibility, group, name, favourites and recents
private const val CHANNEL_QUERY =
    "SELECT c.*, (f.url IS NOT NULL) AS favorite FROM channels c\n" +
    "           LEFT JOIN favorites f ON f.url = c.url AND f.playlistId = c.playlistId AND f.profileId = $ME\n" +
    "           LEFT JOIN recents r ON r.url = c.url AND r.profileId = $ME\n" +
    "           WHERE c.playlistId IN (:pids)\n" +
    "             AND c.kind = :kind\n" +
    "             AND $VISIBLE\n" +
    "             AND (:group IS NULL OR (c.groupTitle = :group AND c.playlistId = :groupPid))\n" +
    "             AND c.name LIKE '%' || :query || '%'\n" +
    "             AND (:favOnly = 0 OR f.url IS NOT NULL)\n" +
    "             AND (:recentOnly = 0 OR r.url IS NOT NULL)\n" +
    "           ORDER BY\n" +
    "             CASE WHEN :recentOnly = 1 THEN r.viewedAt END DESC,\n" +
    "             CASE WHEN :sort = 'name' THEN c.name END COLLATE NOCASE ASC,\n" +
    "             CASE WHEN :sort = 'name_desc' THEN c.name END COLLATE NOCASE DESC,\n" +
    "             CASE WHEN :sort = 'rating' THEN c.rating END DESC,\n" +
    "             c.playlistId, c.id"

/**
 * Seeds a default profile with fixed id 1; OR IGNORE makes this a no-op when that row already
 * exists, so running it on every open is harmless.
 */
private const val FIRST_PROFILE = "INSERT OR IGNORE INTO profiles (id, name, kids) VALUES (1, 'Profile 1', 0)"

/**
 * Points the single session slot at profile 1 so ME always resolves; must run after FIRST_PROFILE,
 * and OR IGNORE keeps an existing choice of profile.
 */
private const val FIRST_SESSION = "INSERT OR IGNORE INTO session (slot, profileId) VALUES (1, 1)"

@Database(
    entities = [PlaylistEntity::class, ChannelEntity::class, ChannelStaged::class, FavoriteEntity::class,
        RecentEntity::class, EpgEntity::class, EpgStaged::class, CategoryFlag::class, WatchProgress::class,
        ReminderEntity::class, ProfileEntity::class, SessionEntity::class, CategoryPosition::class],
    version = 11,
    exportSchema = false,
)
abstract class AppDb : RoomDatabase() {
    abstract fun dao(): AppDao

    /** Lets AppDbOpenDelegate start the invalidation tracker, which RoomDatabase keeps protected. */
    internal fun initInvalidationTracker(connection: SQLiteConnection) = internalInitInvalidationTracker(connection)
}

/** Opens the database in [file]; the first profile and the session row are ensured on every open. */
fun openDb(file: File): AppDb = Room.databaseBuilder<AppDb>(name = file.path)
    .setDriver(BundledSQLiteDriver())
    .setQueryCoroutineContext(Dispatchers.IO)
    .fallbackToDestructiveMigration(dropAllTables = true)
    .addCallback(object : RoomDatabase.Callback() {
        override fun onOpen(connection: SQLiteConnection) {
            connection.execSQL(FIRST_PROFILE)
            connection.execSQL(FIRST_SESSION)
        }
    })
    .build()
