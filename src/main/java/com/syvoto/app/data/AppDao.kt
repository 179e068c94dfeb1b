/*
 * Declares the Room data access for playlists, their channels and guide data, and the per-profile
 * favorites, recents, playback progress and category flags. Most per-profile queries find the
 * current profile through the subquery (SELECT profileId FROM session), so setProfile changes the
 * scope of all those reads and writes at once. Synced content is first inserted into staging
 * tables, then copied into the live tables by the publish methods, which do not empty staging. The
 * browsing queries apply visibility in SQL: a 'hidden' category flag removes a category's
 * channels, and a 'locked' flag removes them unless the caller passes unlocked = true.
 */
package com.syvoto.app.data

import androidx.paging.PagingSource
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Room generates the implementation. Flow and PagingSource queries re-run when a table they read
 * changes, while suspend queries run once.
 */
@Dao
interface AppDao {

    // ---- Playlists ----
    @Query("SELECT * FROM playlists ORDER BY id") fun playlists(): Flow<List<PlaylistEntity>>
    /**
     * Returns null when no playlist has this id.
     */
    @Query("SELECT * FROM playlists WHERE id = :id") suspend fun playlist(id: Long): PlaylistEntity?
    @Insert suspend fun insertPlaylist(p: PlaylistEntity): Long
    /**
     * Deletes only the playlists row. The other playlist-keyed delete methods in this DAO clear
     * its channels, EPG, flags, order, favorites, progress and reminders.
     */
    @Query("DELETE FROM playlists WHERE id = :id") suspend fun deletePlaylist(id: Long)
    /**
     * A null epg clears the stored guide URL.
     */
    @Query("UPDATE playlists SET epgUrl = :epg WHERE id = :id") suspend fun setEpgUrl(id: Long, epg: String?)
    /**
     * Writes all four columns together, so passing null for username, password or epg clears that
     * value rather than keeping the old one.
     */
    @Query("UPDATE playlists SET url = :url, username = :username, password = :password, epgUrl = :epg WHERE id = :id")
    suspend fun setLogin(id: Long, url: String, username: String?, password: String?, epg: String?)
    /**
     * Renames only. updatePlaylist is the call that writes a whole entity.
     */
    @Query("UPDATE playlists SET name = :name WHERE id = :id") suspend fun setName(id: Long, name: String)

    // Re-pointing a playlist rewrites the stored URLs of its rows in each url-holding table.
    @Query("UPDATE OR IGNORE recents SET url = REPLACE(url, :from, :to) WHERE url IN (SELECT url FROM channels WHERE playlistId = :id)")
    suspend fun moveRecents(id: Long, from: String, to: String)

    /**
     * REPLACE swaps every occurrence of :from in the URL, not only a prefix, so "abc/1/abc"
     * becomes "xyz/1/xyz" for from "abc", to "xyz". Under OR IGNORE, a row whose new URL breaks a
     * constraint keeps its old URL. recents has no playlistId, so moveRecents finds its rows
     * through this playlist's channel URLs and must run before this call, or the old URLs are gone
     * from channels.
     */
    @Query("UPDATE OR IGNORE channels SET url = REPLACE(url, :from, :to) WHERE playlistId = :id")
    suspend fun moveChannels(id: Long, from: String, to: String)

    /**
     * Rows are selected by playlistId, so the same URL in another playlist's favorites is left
     * alone.
     */
    @Query("UPDATE OR IGNORE favorites SET url = REPLACE(url, :from, :to) WHERE playlistId = :id")
    suspend fun moveFavorites(id: Long, from: String, to: String)

    /**
     * Same rewrite as the other move methods, applied to playback progress of every profile.
     */
    @Query("UPDATE OR IGNORE progress SET url = REPLACE(url, :from, :to) WHERE playlistId = :id")
    suspend fun moveProgress(id: Long, from: String, to: String)

    /**
     * Reminders of this playlist follow the channel URL rewrite.
     */
    @Query("UPDATE OR IGNORE reminders SET url = REPLACE(url, :from, :to) WHERE playlistId = :id")
    suspend fun moveReminders(id: Long, from: String, to: String)

    // Bulk rewrite of a URL fragment in every url-holding table, limited by LIKE to
    // the rows that contain it.
    @Query("UPDATE OR IGNORE channels SET url = REPLACE(url, :from, :to) WHERE url LIKE '%' || :from || '%'")
    suspend fun hideInChannels(from: String, to: String)

    /**
     * :from is used as a LIKE pattern, so '%' or '_' inside it act as wildcards. LIKE matches
     * ASCII letters ignoring case while REPLACE is case-sensitive, so a row that differs only in
     * case is selected but written back unchanged.
     */
    @Query("UPDATE OR IGNORE favorites SET url = REPLACE(url, :from, :to) WHERE url LIKE '%' || :from || '%'")
    suspend fun hideInFavorites(from: String, to: String)

    /**
     * Unlike moveRecents, this is not limited to one playlist.
     */
    @Query("UPDATE OR IGNORE recents SET url = REPLACE(url, :from, :to) WHERE url LIKE '%' || :from || '%'")
    suspend fun hideInRecents(from: String, to: String)

    /**
     * Applies to the progress rows of every profile and playlist.
     */
    @Query("UPDATE OR IGNORE progress SET url = REPLACE(url, :from, :to) WHERE url LIKE '%' || :from || '%'")
    suspend fun hideInProgress(from: String, to: String)

    /**
     * Same pattern-based rewrite over all reminders.
     */
    @Query("UPDATE OR IGNORE reminders SET url = REPLACE(url, :from, :to) WHERE url LIKE '%' || :from || '%'")
    suspend fun hideInReminders(from: String, to: String)

    /**
     * Null stores no expiry.
     */
    @Query("UPDATE playlists SET expiresAt = :expiresAt WHERE id = :id")
    suspend fun setExpiry(id: Long, expiresAt: Long?)

    // ---- Sync staging ----
    @Insert suspend fun stageChannels(list: List<ChannelStaged>)
    /**
     * Clears staged rows of one kind only, so several kinds can be staged and published
     * separately.
     */
    @Query("DELETE FROM channels_staging WHERE kind = :kind") suspend fun deleteStagedKind(kind: String)
    /**
     * Must run after publishing, or before the next stage. publishStagedChannels copies every
     * staged row, so leftovers would be inserted again.
     */
    @Query("DELETE FROM channels_staging") suspend fun clearStagedChannels()
    /**
     * The id column is left out, so channels assigns fresh ids in insertion order. The MIN(c.id)
     * ordering in the category queries relies on those ids to mean "first seen in the playlist".
     */
    @Query("INSERT INTO channels (playlistId, name, url, logo, groupTitle, tvgId, kind, archiveDays, rating) " +
           "SELECT playlistId, name, url, logo, groupTitle, tvgId, kind, archiveDays, rating FROM channels_staging")
    /**
     * Copies rows of every playlist and kind in staging without removing existing channels. The
     * caller clears the old rows first, with deleteChannels or deleteKind.
     */
    suspend fun publishStagedChannels()

    // ---- Profiles ----
    @Query("SELECT * FROM profiles ORDER BY id") fun profiles(): Flow<List<ProfileEntity>>
    /**
     * Emits null when session has no row or points at a profile that no longer exists.
     */
    @Query("SELECT p.* FROM profiles p JOIN session s ON s.profileId = p.id") fun activeProfile(): Flow<ProfileEntity?>
    /**
     * Null when session is empty.
     */
    @Query("SELECT profileId FROM session") suspend fun profileId(): Long?
    @Query("UPDATE session SET profileId = :id") suspend fun setProfile(id: Long)
    /**
     * Returns the new row id.
     */
    @Insert suspend fun insertProfile(p: ProfileEntity): Long
    /**
     * Matches the row by primary key and overwrites all its columns.
     */
    @Update suspend fun updateProfile(p: ProfileEntity)
    /**
     * Removes only the profile row. The three deletes below clear its favorites, recents and
     * progress.
     */
    @Query("DELETE FROM profiles WHERE id = :id") suspend fun deleteProfile(id: Long)
    /**
     * Keyed by profile id directly, not through session, so any profile's rows can be removed.
     */
    @Query("DELETE FROM favorites WHERE profileId = :id") suspend fun deleteProfileFavorites(id: Long)
    @Query("DELETE FROM recents WHERE profileId = :id") suspend fun deleteProfileRecents(id: Long)
    /**
     * Reminders are not scoped by profile, so nothing here removes them.
     */
    @Query("DELETE FROM progress WHERE profileId = :id") suspend fun deleteProfileProgress(id: Long)

    // ---- Backup / restore ----
    // Whole-table reads for a snapshot.
    @Query("SELECT * FROM playlists") suspend fun allPlaylists(): List<PlaylistEntity>
    /**
     * Every profile, unlike profiles(), which is ordered and observed.
     */
    @Query("SELECT * FROM profiles") suspend fun allProfiles(): List<ProfileEntity>
    /**
     * Favorites of all profiles, not only the active one.
     */
    @Query("SELECT * FROM favorites") suspend fun allFavorites(): List<FavoriteEntity>
    /**
     * Every hidden and locked flag, across all playlists and kinds.
     */
    @Query("SELECT * FROM category_flags") suspend fun allCategoryFlags(): List<CategoryFlag>
    /**
     * On restore, a favorite that conflicts with an existing row is skipped, and the existing row
     * is kept.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun importFavorite(f: FavoriteEntity)

    // ---- Channels ----
    // Drops recents of this playlist's channels unless another playlist still lists the same URL.
    @Query("DELETE FROM recents WHERE url IN (SELECT url FROM channels WHERE playlistId = :id) " +
           "AND url NOT IN (SELECT url FROM channels WHERE playlistId != :id)")
    /**
     * It finds recents through this playlist's channels, so it must run before deleteChannels.
     * Otherwise the first subquery is empty and nothing is dropped.
     */
    suspend fun deleteRecents(id: Long)

    /**
     * Removes channels of every kind in the playlist.
     */
    @Query("DELETE FROM channels WHERE playlistId = :id") suspend fun deleteChannels(id: Long)

    /**
     * Alphabetic and unfiltered: hidden and locked categories are still listed here, unlike in
     * categoryOrder.
     */
    @Query("SELECT DISTINCT groupTitle FROM channels WHERE playlistId = :pid AND kind = :kind AND groupTitle IS NOT NULL ORDER BY groupTitle")
    fun groups(pid: Long, kind: String): Flow<List<String>>

    // Category counts per playlist: hidden categories are left out, locked ones are
    // marked unless unlocked. Ordered by the saved category order, then by first occurrence.
    @Query(
        "SELECT c.groupTitle AS name, COUNT(*) AS count, " +
          "(:unlocked = 0 AND EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId AND x.kind = c.kind AND x.name = c.groupTitle AND x.flag = 'locked')) AS locked, " +
          "c.playlistId AS playlistId FROM channels c " +
          "WHERE c.playlistId IN (:pids) AND c.kind = :kind AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId AND x.kind = c.kind AND x.name = c.groupTitle AND x.flag = 'hidden') " +
          "GROUP BY c.playlistId, c.groupTitle ORDER BY c.playlistId, " +
          "COALESCE((SELECT x.position FROM category_order x WHERE x.playlistId = c.playlistId AND x.kind = c.kind AND x.name = c.groupTitle), 2147483647), MIN(c.id)"
    )
    /**
     * locked is 1 only when unlocked is false and a 'locked' flag exists. A null groupTitle forms
     * its own group, and no flag can match it. Categories without a saved position sort after all
     * positioned ones through the 2147483647 fallback, and then by their lowest channel id.
     * Example: A at position 0, and B and C unpositioned with first ids 5 and 2, gives A, C, B. An
     * empty pids list yields no rows.
     */
    fun groupCounts(pids: List<Long>, kind: String, unlocked: Boolean): Flow<List<GroupCount>>

    // Names of the visible categories of one playlist in their effective order.
    @Query(
        "SELECT c.groupTitle FROM channels c " +
          "WHERE c.playlistId = :pid AND c.kind = :kind AND c.groupTitle IS NOT NULL " +
          "AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId AND x.kind = c.kind AND x.name = c.groupTitle AND x.flag = 'hidden') " +
          "GROUP BY c.groupTitle ORDER BY COALESCE((SELECT x.position FROM category_order x WHERE x.playlistId = c.playlistId AND x.kind = c.kind AND x.name = c.groupTitle), 2147483647), MIN(c.id)"
    )
    /**
     * Locked categories are kept, and null group titles are dropped. The order rule is the same as
     * in groupCounts.
     */
    fun categoryOrder(pid: Long, kind: String): Flow<List<String>>

    // Same query, one-shot.
    @Query(
        "SELECT c.groupTitle FROM channels c " +
          "WHERE c.playlistId = :pid AND c.kind = :kind AND c.groupTitle IS NOT NULL " +
          "AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId AND x.kind = c.kind AND x.name = c.groupTitle AND x.flag = 'hidden') " +
          "GROUP BY c.groupTitle ORDER BY COALESCE((SELECT x.position FROM category_order x WHERE x.playlistId = c.playlistId AND x.kind = c.kind AND x.name = c.groupTitle), 2147483647), MIN(c.id)"
    )
    /**
     * Must stay identical to categoryOrder so an order saved from this list matches what the Flow
     * shows.
     */
    suspend fun categoryOrderNow(pid: Long, kind: String): List<String>

    // Overwrites the saved positions of the given categories.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun saveCategoryPositions(list: List<CategoryPosition>)

    /**
     * With the saved positions gone, the category order falls back to the lowest channel id.
     */
    @Query("DELETE FROM category_order WHERE playlistId = :pid AND kind = :kind")
    suspend fun resetCategoryOrder(pid: Long, kind: String)

    /**
     * Clears the order for every kind in the playlist.
     */
    @Query("DELETE FROM category_order WHERE playlistId = :id")
    suspend fun deleteCategoryOrder(id: Long)

    /**
     * Whole table, for a backup snapshot.
     */
    @Query("SELECT * FROM category_order")
    suspend fun allCategoryPositions(): List<CategoryPosition>

    /**
     * The favorite flag comes from a LEFT JOIN, so non-favorites get 0. Recents join by URL only,
     * so a recent view marks the same URL in every selected playlist. :groupPid is checked because
     * the same category name can exist in several playlists. Each CASE gives NULL unless its sort
     * is chosen, which leaves that ORDER BY term inactive. With sort = 'rating', the rows order by
     * rating descending, NULL ratings last, then by playlistId and id. With recentOnly, the latest
     * view comes first, ahead of any sort.
     */
    @Query(
        "SELECT c.*, (f.url IS NOT NULL) AS favorite FROM channels c " +
        "LEFT JOIN favorites f ON f.url = c.url AND f.playlistId = c.playlistId AND f.profileId = (SELECT profileId FROM session) " +
        "LEFT JOIN recents r ON r.url = c.url AND r.profileId = (SELECT profileId FROM session) " +
        "WHERE c.playlistId IN (:pids) AND c.kind = :kind AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId AND x.kind = c.kind AND x.name = c.groupTitle AND (x.flag = 'hidden' OR (x.flag = 'locked' AND :unlocked = 0))) " +
          "AND (:group IS NULL OR (c.groupTitle = :group AND c.playlistId = :groupPid)) " +
          "AND c.name LIKE '%' || :query || '%' " +
          "AND (:favOnly = 0 OR f.url IS NOT NULL) " +
          "AND (:recentOnly = 0 OR r.url IS NOT NULL) " +
        "ORDER BY " +
          "CASE WHEN :recentOnly = 1 THEN r.viewedAt END DESC, " +
          "CASE WHEN :sort = 'name' THEN c.name END COLLATE NOCASE ASC, " +
          "CASE WHEN :sort = 'name_desc' THEN c.name END COLLATE NOCASE DESC, " +
          "CASE WHEN :sort = 'rating' THEN c.rating END DESC, " +
          // Tiebreaker so rows with equal sort keys keep a fixed order.
          "c.playlistId, c.id"
    )
    fun channels(pids: List<Long>, kind: String, unlocked: Boolean,
                 group: String?, groupPid: Long, query: String, favOnly: Boolean, recentOnly: Boolean,
                 sort: String): Flow<List<ChannelItem>>

    // Same filter as channels(), for paging.
    @Query(
        "SELECT c.*, (f.url IS NOT NULL) AS favorite FROM channels c " +
        "LEFT JOIN favorites f ON f.url = c.url AND f.playlistId = c.playlistId AND f.profileId = (SELECT profileId FROM session) " +
        "LEFT JOIN recents r ON r.url = c.url AND r.profileId = (SELECT profileId FROM session) " +
        "WHERE c.playlistId IN (:pids) AND c.kind = :kind AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId AND x.kind = c.kind AND x.name = c.groupTitle AND (x.flag = 'hidden' OR (x.flag = 'locked' AND :unlocked = 0))) " +
          "AND (:group IS NULL OR (c.groupTitle = :group AND c.playlistId = :groupPid)) " +
          "AND c.name LIKE '%' || :query || '%' " +
          "AND (:favOnly = 0 OR f.url IS NOT NULL) " +
          "AND (:recentOnly = 0 OR r.url IS NOT NULL) " +
        "ORDER BY " +
          "CASE WHEN :recentOnly = 1 THEN r.viewedAt END DESC, " +
          "CASE WHEN :sort = 'name' THEN c.name END COLLATE NOCASE ASC, " +
          "CASE WHEN :sort = 'name_desc' THEN c.name END COLLATE NOCASE DESC, " +
          "CASE WHEN :sort = 'rating' THEN c.rating END DESC, " +
          // Tiebreaker so rows with equal sort keys keep a fixed order across pages.
          "c.playlistId, c.id"
    )
    /**
     * Must be kept in step with channels(). An edit to one query that is not mirrored in the other
     * makes the list and its paged form disagree.
     */
    fun channelsPaged(pids: List<Long>, kind: String, unlocked: Boolean,
                      group: String?, groupPid: Long, query: String, favOnly: Boolean, recentOnly: Boolean,
                      sort: String): PagingSource<Int, ChannelItem>

    // Names of the categories carrying one flag.
    @Query("SELECT name FROM category_flags WHERE playlistId = :pid AND kind = :kind AND flag = :flag")
    fun flaggedCategories(pid: Long, kind: String, flag: String): Flow<List<String>>

    // ---- Category flags ----
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addCategoryFlag(f: CategoryFlag)

    /**
     * Matches by the entity's primary key, so the passed flag must carry the same key columns as
     * the stored one.
     */
    @Delete suspend fun removeCategoryFlag(f: CategoryFlag)

    /**
     * Drops hidden and locked flags for every kind of the playlist.
     */
    @Query("DELETE FROM category_flags WHERE playlistId = :id")
    suspend fun deleteCategoryFlags(id: Long)

    // Deletes only one content kind of a playlist.
    @Query("DELETE FROM channels WHERE playlistId = :pid AND kind = :kind")
    suspend fun deleteKind(pid: Long, kind: String)

    /**
     * Guide rows join on channelKey = tvgId, so these are the keys this playlist's guide data can
     * match.
     */
    @Query("SELECT DISTINCT tvgId FROM channels WHERE playlistId = :pid AND tvgId IS NOT NULL")
    suspend fun tvgIds(pid: Long): List<String>

    // Recently viewed channels of one kind; hidden categories, and locked ones unless
    // unlocked, are not counted.
    @Query(
        "SELECT COUNT(*) FROM channels c " +
          "JOIN recents r ON r.url = c.url AND r.profileId = (SELECT profileId FROM session) " +
          "WHERE c.playlistId IN (:pids) AND c.kind = :kind " +
          "AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId " +
            "AND x.kind = c.kind AND x.name = c.groupTitle " +
            "AND (x.flag = 'hidden' OR (x.flag = 'locked' AND :unlocked = 0)))"
    )
    /**
     * Recents join on URL only, so a URL present in two selected playlists counts twice.
     */
    fun recentCount(pids: List<Long>, kind: String, unlocked: Boolean): Flow<Int>

    // ---- Recent / Favorites ----
    @Query("INSERT OR REPLACE INTO recents (profileId, url, viewedAt) SELECT profileId, :url, :at FROM session")
    suspend fun addRecent(url: String, at: Long)

    /**
     * Only the active profile's recents are dropped. A URL is removed if any playlist lists it as
     * a channel of this kind.
     */
    @Query("DELETE FROM recents WHERE profileId = (SELECT profileId FROM session) AND url IN (SELECT url FROM channels WHERE kind = :kind)")
    suspend fun clearRecents(kind: String)

    // Channels with a catch-up archive, outside hidden and (unless unlocked) locked categories.
    @Query("SELECT c.*, 0 AS favorite FROM channels c WHERE c.playlistId IN (:pids) "
          + "AND c.archiveDays > 0 "
          + "AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId AND x.kind = c.kind AND x.name = c.groupTitle "
          + "AND (x.flag = 'hidden' OR (x.flag = 'locked' AND :unlocked = 0))) "
          + "ORDER BY c.playlistId, c.id")
    /**
     * No kind filter is applied, and favorite is always 0 here. archiveDays > 0 leaves out both 0
     * and NULL.
     */
    fun replayChannels(pids: List<Long>, unlocked: Boolean): Flow<List<ChannelItem>>

    /**
     * Inserts nothing when session is empty. An existing identical favorite is left in place.
     */
    @Query("INSERT OR IGNORE INTO favorites (profileId, playlistId, url) SELECT profileId, :pid, :url FROM session")
    suspend fun addFavorite(pid: Long, url: String)

    /**
     * Acts on the active profile only.
     */
    @Query("DELETE FROM favorites WHERE profileId = (SELECT profileId FROM session) AND playlistId = :pid AND url = :url")
    suspend fun removeFavorite(pid: Long, url: String)

    // Favorites of one kind, with the same visibility rules as recentCount().
    @Query("SELECT COUNT(*) FROM channels c "
        + "JOIN favorites f ON f.url = c.url AND f.playlistId = c.playlistId "
        + "AND f.profileId = (SELECT profileId FROM session) "
        + "WHERE c.playlistId IN (:pids) AND c.kind = :kind "
        + "AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId "
        + "AND x.kind = c.kind AND x.name = c.groupTitle "
        + "AND (x.flag = 'hidden' OR (x.flag = 'locked' AND :unlocked = 0)))")
    /**
     * Unlike recentCount, this also matches playlistId, so a favorite counts once for its own
     * playlist.
     */
    fun favoriteCount(pids: List<Long>, kind: String, unlocked: Boolean): Flow<Int>

    // One channel by URL, or null when its category is hidden or still locked.
    @Query("SELECT c.*, (f.url IS NOT NULL) AS favorite FROM channels c "
        + "LEFT JOIN favorites f ON f.url = c.url AND f.playlistId = c.playlistId "
        + "AND f.profileId = (SELECT profileId FROM session) "
        + "WHERE c.playlistId = :pid AND c.url = :url "
        + "AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId "
        + "AND x.kind = c.kind AND x.name = c.groupTitle "
        + "AND (x.flag = 'hidden' OR (x.flag = 'locked' AND :unlocked = 0))) "
        + "LIMIT 1")
    /**
     * Kind is not filtered. LIMIT 1 picks a single row if the playlist lists the URL more than
     * once.
     */
    suspend fun visibleChannel(pid: Long, url: String, unlocked: Boolean): ChannelItem?

    // ---- Guide reminders ----
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun addReminder(r: ReminderEntity): Long

    /**
     * Null when the reminder no longer exists.
     */
    @Query("SELECT * FROM reminders WHERE id = :id")
    suspend fun reminder(id: Long): ReminderEntity?

    @Query("SELECT * FROM reminders WHERE url = :url AND start = :start")
    suspend fun reminderFor(url: String, start: Long): ReminderEntity?

    @Query("SELECT * FROM reminders")
    suspend fun allReminders(): List<ReminderEntity>

    /**
     * Reminders are not scoped by profile, so all profiles share them.
     */
    @Query("SELECT * FROM reminders WHERE playlistId IN (:pids)")
    fun playlistReminders(pids: List<Long>): Flow<List<ReminderEntity>>

    /**
     * Deletes by id, for example once a reminder has fired or been cancelled.
     */
    @Query("DELETE FROM reminders WHERE id = :id")
    suspend fun deleteReminder(id: Long)

    /**
     * Returns the raw row with no hidden or locked check, unlike visibleChannel.
     */
    @Query("SELECT * FROM channels WHERE playlistId = :pid AND url = :url LIMIT 1")
    suspend fun channelByUrl(pid: Long, url: String): ChannelEntity?

    // ---- EPG sync staging ----
    @Insert suspend fun stageEpg(list: List<EpgStaged>)

    /**
     * Must run after publishStagedEpg, because publishing copies every staged row and does not
     * remove them.
     */
    @Query("DELETE FROM epg_staging")
    suspend fun clearStagedEpg()

    /**
     * Ids are not copied, so epg assigns new ones. Old guide rows are removed separately with
     * deleteEpg.
     */
    @Query("INSERT INTO epg (playlistId, channelKey, start, stop, title, description) "
        + "SELECT playlistId, channelKey, start, stop, title, description FROM epg_staging")
    /**
     * Copies staged guide rows of every playlist at once.
     */
    suspend fun publishStagedEpg()

    /**
     * Removes all guide rows of one playlist.
     */
    @Query("DELETE FROM epg WHERE playlistId = :id")
    suspend fun deleteEpg(id: Long)

    // ---- Guide view ----
    // Live channels filtered like channels(), narrowed to rows with guide data ending after :now.
    @Query("SELECT c.*, (f.url IS NOT NULL) AS favorite FROM channels c "
        + "LEFT JOIN favorites f ON f.url = c.url AND f.playlistId = c.playlistId "
        + "AND f.profileId = (SELECT profileId FROM session) "
        + "WHERE c.playlistId IN (:pids) AND c.kind = 'live' AND c.tvgId IS NOT NULL "
        + "AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId "
        + "AND x.kind = c.kind AND x.name = c.groupTitle "
        + "AND (x.flag = 'hidden' OR (x.flag = 'locked' AND :unlocked = 0))) "
        + "AND (:group IS NULL OR (c.groupTitle = :group AND c.playlistId = :groupPid)) "
        + "AND c.name LIKE '%' || :query || '%' "
        + "AND (:favOnly = 0 OR f.url IS NOT NULL) "
        + "AND EXISTS (SELECT 1 FROM epg e WHERE e.playlistId = c.playlistId "
        + "AND e.channelKey = c.tvgId AND e.stop > :now) "
        + "ORDER BY c.playlistId, c.id")
    /**
     * Requires at least one programme whose stop is strictly after :now, so a programme ending
     * exactly at :now does not qualify. There is no sort or recent filter: rows keep playlist and
     * insertion order.
     */
    fun guideChannels(pids: List<Long>, unlocked: Boolean, group: String?, groupPid: Long,
                      query: String, favOnly: Boolean, now: Long): PagingSource<Int, ChannelItem>

    // Same grouping as groupCounts(), narrowed to live channels with guide data.
    @Query("SELECT c.groupTitle AS name, COUNT(*) AS count, "
        + "(:unlocked = 0 AND EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId "
        + "AND x.kind = c.kind AND x.name = c.groupTitle AND x.flag = 'locked')) AS locked, "
        + "c.playlistId AS playlistId FROM channels c "
        + "WHERE c.playlistId IN (:pids) AND c.kind = 'live' AND c.tvgId IS NOT NULL "
        + "AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId "
        + "AND x.kind = c.kind AND x.name = c.groupTitle AND x.flag = 'hidden') "
        + "AND EXISTS (SELECT 1 FROM epg e WHERE e.playlistId = c.playlistId "
        + "AND e.channelKey = c.tvgId AND e.stop > :now) "
        + "GROUP BY c.playlistId, c.groupTitle ORDER BY c.playlistId, "
        + "COALESCE((SELECT x.position FROM category_order x WHERE x.playlistId = c.playlistId "
        + "AND x.kind = c.kind AND x.name = c.groupTitle), 2147483647), MIN(c.id)")
    /**
     * Filtered the same way as guideChannels, so the counts match the channels that the guide can
     * list.
     */
    fun guideGroups(pids: List<Long>, unlocked: Boolean, now: Long): Flow<List<GroupCount>>

    // ---- Player guide strip ----
    @Query("SELECT * FROM epg WHERE playlistId = :pid AND channelKey = :key "
        + "AND stop > :from AND start < :to ORDER BY start")
    /**
     * Overlap test: a programme is kept if it ends after :from and starts before :to. For from 100
     * and to 200, a programme from 50 to 120 is kept, one from 200 to 260 is not, and one from 90
     * to 100 is not.
     */
    suspend fun guidePrograms(pid: Long, key: String, from: Long, to: Long): List<EpgEntity>

    // Current and next programme.
    @Query("SELECT * FROM epg WHERE playlistId = :pid AND channelKey = :key "
        + "AND stop > :now ORDER BY start LIMIT 2")
    /**
     * The first row is the programme airing at :now, or the next one if there is a gap. For now =
     * 100 with programmes 60–110, 110–150 and 150–200, it returns the first two.
     */
    suspend fun nowNext(pid: Long, key: String, now: Long): List<EpgEntity>

    // ---- Playback progress (per profile) ----
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveProgress(p: WatchProgress)
    // A queued entry never overwrites progress already made.
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun queueProgress(p: WatchProgress)
    /**
     * Returns null for an unwatched URL, or when session is empty.
     */
    @Query("SELECT * FROM progress WHERE profileId = (SELECT profileId FROM session) AND url = :url")
    suspend fun progress(url: String): WatchProgress?
    @Query("SELECT * FROM progress WHERE profileId = (SELECT profileId FROM session) AND url = :url")
    fun progressFlow(url: String): Flow<WatchProgress?>
    /**
     * finished = false gives the in-progress list, and true gives the finished one, most recently
     * updated first.
     */
    @Query("SELECT * FROM progress WHERE profileId = (SELECT profileId FROM session) AND playlistId IN (:pids) AND finished = :finished ORDER BY updatedAt DESC")
    fun continueWatching(pids: List<Long>, finished: Boolean): Flow<List<WatchProgress>>
    /**
     * Every progress row of the active profile in the given playlists.
     */
    @Query("SELECT * FROM progress WHERE profileId = (SELECT profileId FROM session) AND playlistId IN (:pids)")
    fun allProgress(pids: List<Long>): Flow<List<WatchProgress>>
    /**
     * Rows of the active profile whose seriesUrl matches the given key.
     */
    @Query("SELECT * FROM progress WHERE profileId = (SELECT profileId FROM session) AND playlistId = :pid AND seriesUrl = :seriesUrl")
    fun seriesProgress(pid: Long, seriesUrl: String): Flow<List<WatchProgress>>
    // A series' rows share its url as seriesUrl, so one key drops them all.
    @Query("DELETE FROM progress WHERE profileId = (SELECT profileId FROM session) AND finished = 0 AND (url = :key OR seriesUrl = :key)")
    suspend fun dropUnfinished(key: String)
    /**
     * Removes progress of one kind for the active profile only. Other profiles keep theirs.
     */
    @Query("DELETE FROM progress WHERE profileId = (SELECT profileId FROM session) AND kind = :kind")
    suspend fun clearProgress(kind: String)
    /**
     * Not scoped by profile: removes every profile's progress for the playlist.
     */
    @Query("DELETE FROM progress WHERE playlistId = :id") suspend fun deleteProgress(id: Long)
    /**
     * Removes every profile's favorites in the playlist.
     */
    @Query("DELETE FROM favorites WHERE playlistId = :id") suspend fun deleteFavorites(id: Long)
    /**
     * Removes the playlist's reminders.
     */
    @Query("DELETE FROM reminders WHERE playlistId = :id") suspend fun deleteReminders(id: Long)

    // Search by name within one kind, outside hidden and (unless unlocked) locked categories.
    @Query("SELECT c.*, (f.url IS NOT NULL) AS favorite FROM channels c "
        + "LEFT JOIN favorites f ON f.url = c.url AND f.playlistId = c.playlistId "
        + "AND f.profileId = (SELECT profileId FROM session) "
        + "WHERE c.playlistId IN (:pids) AND c.kind = :kind AND c.name LIKE '%' || :query || '%' "
        + "AND NOT EXISTS (SELECT 1 FROM category_flags x WHERE x.playlistId = c.playlistId "
        + "AND x.kind = c.kind AND x.name = c.groupTitle "
        + "AND (x.flag = 'hidden' OR (x.flag = 'locked' AND :unlocked = 0))) "
        + "ORDER BY c.name COLLATE NOCASE LIMIT :limit")
    /**
     * The results are alphabetical and ignore case. SQLite treats a negative limit as no limit.
     */
    suspend fun search(pids: List<Long>, kind: String, query: String, unlocked: Boolean, limit: Int): List<ChannelItem>

    /**
     * Overwrites every column of the row matching p's primary key, unlike the partial setters
     * above.
     */
    @Update suspend fun updatePlaylist(p: PlaylistEntity)
}
