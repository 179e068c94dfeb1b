/*
 * Defines the SQLite schema of a Room database at version 11 and lets Room create, drop and check
 * it. On a new file Room calls createAllTables, which builds thirteen tables and their indices and
 * then stores the identity hash in room_master_table; dropAllTables removes the same thirteen
 * tables. On later opens Room compares the stored hash and version with the constructor's values.
 * It calls onPreMigrate and the migrations when the versions differ, and uses onValidateSchema to
 * compare each table's expected shape with what it reads from the file. onOpen runs once the
 * schema is settled and gives the connection to the owning AppDb_Impl.
 */
package com.syvoto.app.data

import androidx.room.RoomOpenDelegate
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

@Suppress("ClassNaming", "FunctionNaming")
public class AppDbOpenDelegate : RoomOpenDelegate {
  /**
   * Owning database. Only onOpen uses it, to start that database's invalidation tracking on the
   * opened connection.
   */
  private val db: AppDb_Impl

  /**
   * Room compares version with the version stored in the file: a file at 10 is migrated to 11
   * before use. identityHash must equal the literal that createAllTables writes into
   * room_master_table, or a freshly created file fails the identity check on its next open. A
   * stored hash equal to legacyIdentityHash is also accepted as a match.
   */
  internal constructor(db: AppDb_Impl) : super(
      version = 11,
      identityHash = "364609c7f32b10203681f8d9a161079d",
      legacyIdentityHash = "9ac4030d5b651c63b3a0ace6ce334934"
  ) {
    this.db = db
  }

  /**
   * Every statement uses IF NOT EXISTS, so running this on a file that already has some of these
   * tables or indices skips them instead of failing. Any table added here also needs a DROP in
   * dropAllTables and a block in onValidateSchema.
   */
  public override fun createAllTables(connection: SQLiteConnection) {
    // AUTOINCREMENT makes SQLite hand out ids that are never reused after a row is deleted.
    // username, password, epgUrl and expiresAt are the only nullable columns.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `playlists` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `url` TEXT NOT NULL, `username` TEXT, `password` TEXT, `epgUrl` TEXT, `expiresAt` INTEGER)")
    // kind and archiveDays carry SQL defaults, so an INSERT that omits them stores 'live' and 0.
    // playlistId has no foreign key, so SQLite neither rejects unknown playlist ids nor removes
    // channels when a playlist row goes away.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `channels` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `logo` TEXT, `groupTitle` TEXT, `tvgId` TEXT, `kind` TEXT NOT NULL DEFAULT 'live', `archiveDays` INTEGER NOT NULL DEFAULT 0, `rating` REAL)")
    // Lookups by playlistId alone, by url, and by playlistId together with kind each have an index
    // whose leading columns match.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_playlistId` ON `channels` (`playlistId`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_url` ON `channels` (`url`)")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_channels_playlistId_kind` ON `channels` (`playlistId`, `kind`)")
    // Has the same ten columns in the same order as channels, but kind and archiveDays have no
    // default and the table has no indices, so every insert must supply both values.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `channels_staging` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER NOT NULL, `name` TEXT NOT NULL, `url` TEXT NOT NULL, `logo` TEXT, `groupTitle` TEXT, `tvgId` TEXT, `kind` TEXT NOT NULL, `archiveDays` INTEGER NOT NULL, `rating` REAL)")
    // The key spans all three columns, so one url can be a favorite once per profile and playlist
    // pair; inserting the same triple again breaks the key.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `favorites` (`profileId` INTEGER NOT NULL, `playlistId` INTEGER NOT NULL, `url` TEXT NOT NULL, PRIMARY KEY(`profileId`, `playlistId`, `url`))")
    // The key (profileId, url) allows a url at most once per profile, so a second view of it has
    // to update or replace that row rather than add one.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `recents` (`profileId` INTEGER NOT NULL, `url` TEXT NOT NULL, `viewedAt` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `url`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `epg` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER NOT NULL, `channelKey` TEXT NOT NULL, `start` INTEGER NOT NULL, `stop` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT)")
    // Column order lets a lookup that fixes playlistId and channelKey read matching rows in stop
    // order or by a range of stop without scanning the table.
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_epg_playlistId_channelKey_stop` ON `epg` (`playlistId`, `channelKey`, `stop`)")
    // Same seven columns as epg but no index.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `epg_staging` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER NOT NULL, `channelKey` TEXT NOT NULL, `start` INTEGER NOT NULL, `stop` INTEGER NOT NULL, `title` TEXT NOT NULL, `description` TEXT)")
    // All four columns form the key, so a category can hold several different flags, each at most
    // once, and a row exists only while its flag is set.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `category_flags` (`playlistId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `name` TEXT NOT NULL, `flag` TEXT NOT NULL, PRIMARY KEY(`playlistId`, `kind`, `name`, `flag`))")
    // The key is declared as (profileId, url) even though profileId is the last column in the
    // table.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `progress` (`url` TEXT NOT NULL, `playlistId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, `image` TEXT, `seriesUrl` TEXT, `position` INTEGER NOT NULL, `duration` INTEGER NOT NULL, `finished` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `profileId` INTEGER NOT NULL, PRIMARY KEY(`profileId`, `url`))")
    connection.execSQL("CREATE INDEX IF NOT EXISTS `index_progress_playlistId` ON `progress` (`playlistId`)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `reminders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `playlistId` INTEGER NOT NULL, `url` TEXT NOT NULL, `channelName` TEXT NOT NULL, `title` TEXT NOT NULL, `start` INTEGER NOT NULL)")
    // UNIQUE on (url, start) means a second reminder with the same url and start breaks the index,
    // whatever the other columns hold.
    connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_reminders_url_start` ON `reminders` (`url`, `start`)")
    connection.execSQL("CREATE TABLE IF NOT EXISTS `profiles` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `kids` INTEGER NOT NULL)")
    // slot alone is the key, so each slot maps to exactly one profileId.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `session` (`slot` INTEGER NOT NULL, `profileId` INTEGER NOT NULL, PRIMARY KEY(`slot`))")
    // position is not part of the key, so moving a category changes only its position and keeps
    // its (playlistId, kind, name) identity.
    connection.execSQL("CREATE TABLE IF NOT EXISTS `category_order` (`playlistId` INTEGER NOT NULL, `kind` TEXT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL, PRIMARY KEY(`playlistId`, `kind`, `name`))")
    connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
    // The fixed id makes INSERT OR REPLACE overwrite the single row instead of adding one. The
    // hash literal must match identityHash in the constructor.
    connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '364609c7f32b10203681f8d9a161079d')")
  }

  /**
   * Removes the thirteen tables created above, with IF EXISTS so a file that lacks some of them
   * does not fail. room_master_table is not dropped; the INSERT OR REPLACE in createAllTables
   * overwrites its row when the schema is rebuilt.
   */
  public override fun dropAllTables(connection: SQLiteConnection) {
    connection.execSQL("DROP TABLE IF EXISTS `playlists`")
    connection.execSQL("DROP TABLE IF EXISTS `channels`")
    connection.execSQL("DROP TABLE IF EXISTS `channels_staging`")
    connection.execSQL("DROP TABLE IF EXISTS `favorites`")
    connection.execSQL("DROP TABLE IF EXISTS `recents`")
    connection.execSQL("DROP TABLE IF EXISTS `epg`")
    connection.execSQL("DROP TABLE IF EXISTS `epg_staging`")
    connection.execSQL("DROP TABLE IF EXISTS `category_flags`")
    connection.execSQL("DROP TABLE IF EXISTS `progress`")
    connection.execSQL("DROP TABLE IF EXISTS `reminders`")
    connection.execSQL("DROP TABLE IF EXISTS `profiles`")
    connection.execSQL("DROP TABLE IF EXISTS `session`")
    connection.execSQL("DROP TABLE IF EXISTS `category_order`")
  }

  /**
   * Adds nothing after the tables are created, so a new file starts with every table empty,
   * including profiles and session.
   */
  public override fun onCreate(connection: SQLiteConnection): Unit = Unit

  /**
   * Runs once the schema is created or migrated, and passes the connection to the database so it
   * can track which tables change.
   */
  public override fun onOpen(connection: SQLiteConnection) {
    db.initInvalidationTracker(connection)
  }

  /**
   * Removes the full-text-search sync triggers Room manages before migrations alter tables. None
   * of the tables declared here is a full-text table.
   */
  public override fun onPreMigrate(connection: SQLiteConnection): Unit {
    dropFtsSyncTriggers(connection)
  }

  /**
   * Needs no work after migrations finish.
   */
  public override fun onPostMigrate(connection: SQLiteConnection): Unit = Unit

  /**
   * Builds the expected TableInfo for each table, in the order createAllTables uses, and compares
   * it with the TableInfo read from the file. The first mismatch returns false with a message
   * naming the table and its entity class, and later tables are not checked. Only when all
   * thirteen tables match does it return true with a null message.
   */
  public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
    val _columnsPlaylists: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // Column arguments are name, type affinity, notNull, primary key position and default SQL
    // text. Position 0 means the column is not in the key; 1 and up give its place in the key. The
    // last argument records that the shape comes from an entity.
    _columnsPlaylists.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsPlaylists.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsPlaylists.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsPlaylists.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsPlaylists.put("username", TableInfo.Column("username", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsPlaylists.put("password", TableInfo.Column("password", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsPlaylists.put("epgUrl", TableInfo.Column("epgUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsPlaylists.put("expiresAt", TableInfo.Column("expiresAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // Empty sets mean the expected playlists table has no foreign keys and no indices.
    val _foreignKeysPlaylists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesPlaylists: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoPlaylists: TableInfo = TableInfo("playlists", _columnsPlaylists, _foreignKeysPlaylists, _indicesPlaylists)
    // Reads the table's actual columns, foreign keys and indices from the open connection.
    val _existingPlaylists: TableInfo = read(connection, "playlists")
    // TableInfo equality compares the name, columns, foreign keys and indices. Any difference in
    // affinity, nullability, key position or default text fails the check.
    if (!_infoPlaylists.equals(_existingPlaylists)) {
      // trimMargin strips everything up to each leading bar, so the message begins with the table
      // name followed by the entity class, then the expected and found table dumps.
      return RoomOpenDelegate.ValidationResult(false, """
          |playlists(com.syvoto.app.data.PlaylistEntity).
          | Expected:
          |${_infoPlaylists}
          | Found:
          |${_existingPlaylists}
          """.trimMargin())
    }
    val _columnsChannels: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsChannels.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannels.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannels.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannels.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannels.put("logo", TableInfo.Column("logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannels.put("groupTitle", TableInfo.Column("groupTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannels.put("tvgId", TableInfo.Column("tvgId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // Defaults are compared as the SQL text stored in the schema, so the quotes are part of the
    // value: "'live'" here and "0" for archiveDays, matching the CREATE statement for channels.
    _columnsChannels.put("kind", TableInfo.Column("kind", "TEXT", true, 0, "'live'", TableInfo.CREATED_FROM_ENTITY))
    _columnsChannels.put("archiveDays", TableInfo.Column("archiveDays", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
    _columnsChannels.put("rating", TableInfo.Column("rating", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysChannels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesChannels: MutableSet<TableInfo.Index> = mutableSetOf()
    // Index arguments are name, unique, column list and per-column sort order. All three channels
    // indices are non-unique and ascending, matching the CREATE INDEX statements.
    _indicesChannels.add(TableInfo.Index("index_channels_playlistId", false, listOf("playlistId"),
        listOf("ASC")))
    _indicesChannels.add(TableInfo.Index("index_channels_url", false, listOf("url"), listOf("ASC")))
    _indicesChannels.add(TableInfo.Index("index_channels_playlistId_kind", false,
        listOf("playlistId", "kind"), listOf("ASC", "ASC")))
    val _infoChannels: TableInfo = TableInfo("channels", _columnsChannels, _foreignKeysChannels, _indicesChannels)
    val _existingChannels: TableInfo = read(connection, "channels")
    if (!_infoChannels.equals(_existingChannels)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |channels(com.syvoto.app.data.ChannelEntity).
          | Expected:
          |${_infoChannels}
          | Found:
          |${_existingChannels}
          """.trimMargin())
    }
    val _columnsChannelsStaging: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsChannelsStaging.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannelsStaging.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannelsStaging.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannelsStaging.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannelsStaging.put("logo", TableInfo.Column("logo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannelsStaging.put("groupTitle", TableInfo.Column("groupTitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannelsStaging.put("tvgId", TableInfo.Column("tvgId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // The null default here, unlike the channels table's 'live', mirrors the CREATE statement for channels_staging.
    // Adding a default on only one side fails validation.
    _columnsChannelsStaging.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannelsStaging.put("archiveDays", TableInfo.Column("archiveDays", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsChannelsStaging.put("rating", TableInfo.Column("rating", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysChannelsStaging: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesChannelsStaging: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoChannelsStaging: TableInfo = TableInfo("channels_staging", _columnsChannelsStaging,
        _foreignKeysChannelsStaging, _indicesChannelsStaging)
    val _existingChannelsStaging: TableInfo = read(connection, "channels_staging")
    // channels_staging declares no indices, so it is validated against an empty index set.
    if (!_infoChannelsStaging.equals(_existingChannelsStaging)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |channels_staging(com.syvoto.app.data.ChannelStaged).
          | Expected:
          |${_infoChannelsStaging}
          | Found:
          |${_existingChannelsStaging}
          """.trimMargin())
    }
    val _columnsFavorites: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // Key positions 1, 2 and 3 follow PRIMARY KEY(profileId, playlistId, url). Swapping two of
    // them would fail validation even though the columns themselves are unchanged.
    _columnsFavorites.put("profileId", TableInfo.Column("profileId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsFavorites.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsFavorites.put("url", TableInfo.Column("url", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysFavorites: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesFavorites: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoFavorites: TableInfo = TableInfo("favorites", _columnsFavorites, _foreignKeysFavorites,
        _indicesFavorites)
    val _existingFavorites: TableInfo = read(connection, "favorites")
    if (!_infoFavorites.equals(_existingFavorites)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |favorites(com.syvoto.app.data.FavoriteEntity).
          | Expected:
          |${_infoFavorites}
          | Found:
          |${_existingFavorites}
          """.trimMargin())
    }
    val _columnsRecents: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // profileId is key position 1 and url position 2, while viewedAt is 0 because it is not part
    // of the key.
    _columnsRecents.put("profileId", TableInfo.Column("profileId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsRecents.put("url", TableInfo.Column("url", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsRecents.put("viewedAt", TableInfo.Column("viewedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysRecents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesRecents: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoRecents: TableInfo = TableInfo("recents", _columnsRecents, _foreignKeysRecents,
        _indicesRecents)
    val _existingRecents: TableInfo = read(connection, "recents")
    if (!_infoRecents.equals(_existingRecents)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |recents(com.syvoto.app.data.RecentEntity).
          | Expected:
          |${_infoRecents}
          | Found:
          |${_existingRecents}
          """.trimMargin())
    }
    val _columnsEpg: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsEpg.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpg.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpg.put("channelKey", TableInfo.Column("channelKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpg.put("start", TableInfo.Column("start", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpg.put("stop", TableInfo.Column("stop", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpg.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpg.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysEpg: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesEpg: MutableSet<TableInfo.Index> = mutableSetOf()
    // The index column list and sort orders must line up one to one: three columns, three ASC
    // entries.
    _indicesEpg.add(TableInfo.Index("index_epg_playlistId_channelKey_stop", false,
        listOf("playlistId", "channelKey", "stop"), listOf("ASC", "ASC", "ASC")))
    val _infoEpg: TableInfo = TableInfo("epg", _columnsEpg, _foreignKeysEpg, _indicesEpg)
    val _existingEpg: TableInfo = read(connection, "epg")
    if (!_infoEpg.equals(_existingEpg)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |epg(com.syvoto.app.data.EpgEntity).
          | Expected:
          |${_infoEpg}
          | Found:
          |${_existingEpg}
          """.trimMargin())
    }
    val _columnsEpgStaging: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsEpgStaging.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpgStaging.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpgStaging.put("channelKey", TableInfo.Column("channelKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpgStaging.put("start", TableInfo.Column("start", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpgStaging.put("stop", TableInfo.Column("stop", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpgStaging.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsEpgStaging.put("description", TableInfo.Column("description", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysEpgStaging: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesEpgStaging: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoEpgStaging: TableInfo = TableInfo("epg_staging", _columnsEpgStaging,
        _foreignKeysEpgStaging, _indicesEpgStaging)
    val _existingEpgStaging: TableInfo = read(connection, "epg_staging")
    // epg_staging has no index, unlike epg, so its expected index set stays empty.
    if (!_infoEpgStaging.equals(_existingEpgStaging)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |epg_staging(com.syvoto.app.data.EpgStaged).
          | Expected:
          |${_infoEpgStaging}
          | Found:
          |${_existingEpgStaging}
          """.trimMargin())
    }
    val _columnsCategoryFlags: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // All four columns carry key positions 1 through 4, matching the composite key in the CREATE
    // statement.
    _columnsCategoryFlags.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCategoryFlags.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCategoryFlags.put("name", TableInfo.Column("name", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCategoryFlags.put("flag", TableInfo.Column("flag", "TEXT", true, 4, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysCategoryFlags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesCategoryFlags: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoCategoryFlags: TableInfo = TableInfo("category_flags", _columnsCategoryFlags,
        _foreignKeysCategoryFlags, _indicesCategoryFlags)
    val _existingCategoryFlags: TableInfo = read(connection, "category_flags")
    if (!_infoCategoryFlags.equals(_existingCategoryFlags)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |category_flags(com.syvoto.app.data.CategoryFlag).
          | Expected:
          |${_infoCategoryFlags}
          | Found:
          |${_existingCategoryFlags}
          """.trimMargin())
    }
    val _columnsProgress: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // url sits at key position 2 and profileId at position 1 (below), matching PRIMARY
    // KEY(profileId, url) and not the order of the column map.
    _columnsProgress.put("url", TableInfo.Column("url", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProgress.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProgress.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProgress.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProgress.put("image", TableInfo.Column("image", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProgress.put("seriesUrl", TableInfo.Column("seriesUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProgress.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProgress.put("duration", TableInfo.Column("duration", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProgress.put("finished", TableInfo.Column("finished", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProgress.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    // profileId comes last in the map but is key position 1, so validation accepts the key
    // (profileId, url) regardless of the order of the map entries.
    _columnsProgress.put("profileId", TableInfo.Column("profileId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysProgress: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesProgress: MutableSet<TableInfo.Index> = mutableSetOf()
    _indicesProgress.add(TableInfo.Index("index_progress_playlistId", false, listOf("playlistId"),
        listOf("ASC")))
    val _infoProgress: TableInfo = TableInfo("progress", _columnsProgress, _foreignKeysProgress,
        _indicesProgress)
    val _existingProgress: TableInfo = read(connection, "progress")
    if (!_infoProgress.equals(_existingProgress)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |progress(com.syvoto.app.data.WatchProgress).
          | Expected:
          |${_infoProgress}
          | Found:
          |${_existingProgress}
          """.trimMargin())
    }
    val _columnsReminders: MutableMap<String, TableInfo.Column> = mutableMapOf()
    _columnsReminders.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsReminders.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsReminders.put("url", TableInfo.Column("url", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsReminders.put("channelName", TableInfo.Column("channelName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsReminders.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsReminders.put("start", TableInfo.Column("start", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysReminders: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesReminders: MutableSet<TableInfo.Index> = mutableSetOf()
    // true marks the index as unique. A file where index_reminders_url_start exists but is not
    // unique fails validation.
    _indicesReminders.add(TableInfo.Index("index_reminders_url_start", true, listOf("url", "start"),
        listOf("ASC", "ASC")))
    val _infoReminders: TableInfo = TableInfo("reminders", _columnsReminders, _foreignKeysReminders,
        _indicesReminders)
    val _existingReminders: TableInfo = read(connection, "reminders")
    if (!_infoReminders.equals(_existingReminders)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |reminders(com.syvoto.app.data.ReminderEntity).
          | Expected:
          |${_infoReminders}
          | Found:
          |${_existingReminders}
          """.trimMargin())
    }
    val _columnsProfiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // id is the only key column. AUTOINCREMENT does not appear in TableInfo, so the check does not
    // compare it.
    _columnsProfiles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProfiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsProfiles.put("kids", TableInfo.Column("kids", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysProfiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesProfiles: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoProfiles: TableInfo = TableInfo("profiles", _columnsProfiles, _foreignKeysProfiles,
        _indicesProfiles)
    val _existingProfiles: TableInfo = read(connection, "profiles")
    if (!_infoProfiles.equals(_existingProfiles)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |profiles(com.syvoto.app.data.ProfileEntity).
          | Expected:
          |${_infoProfiles}
          | Found:
          |${_existingProfiles}
          """.trimMargin())
    }
    val _columnsSession: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // slot as key position 1 mirrors PRIMARY KEY(slot), and profileId at 0 sits outside the key.
    _columnsSession.put("slot", TableInfo.Column("slot", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsSession.put("profileId", TableInfo.Column("profileId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysSession: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesSession: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoSession: TableInfo = TableInfo("session", _columnsSession, _foreignKeysSession,
        _indicesSession)
    val _existingSession: TableInfo = read(connection, "session")
    if (!_infoSession.equals(_existingSession)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |session(com.syvoto.app.data.SessionEntity).
          | Expected:
          |${_infoSession}
          | Found:
          |${_existingSession}
          """.trimMargin())
    }
    val _columnsCategoryOrder: MutableMap<String, TableInfo.Column> = mutableMapOf()
    // playlistId, kind and name take key positions 1 to 3, and position is 0, so an ordering
    // column is not part of the key.
    _columnsCategoryOrder.put("playlistId", TableInfo.Column("playlistId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCategoryOrder.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCategoryOrder.put("name", TableInfo.Column("name", "TEXT", true, 3, null, TableInfo.CREATED_FROM_ENTITY))
    _columnsCategoryOrder.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
    val _foreignKeysCategoryOrder: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
    val _indicesCategoryOrder: MutableSet<TableInfo.Index> = mutableSetOf()
    val _infoCategoryOrder: TableInfo = TableInfo("category_order", _columnsCategoryOrder,
        _foreignKeysCategoryOrder, _indicesCategoryOrder)
    val _existingCategoryOrder: TableInfo = read(connection, "category_order")
    if (!_infoCategoryOrder.equals(_existingCategoryOrder)) {
      return RoomOpenDelegate.ValidationResult(false, """
          |category_order(com.syvoto.app.data.CategoryPosition).
          | Expected:
          |${_infoCategoryOrder}
          | Found:
          |${_existingCategoryOrder}
          """.trimMargin())
    }
    // Reached only after all thirteen tables match; Room then treats the file's schema as valid
    // and continues opening it.
    return RoomOpenDelegate.ValidationResult(true, null)
  }
}
