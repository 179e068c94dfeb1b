/*
 * Turns each page of a Room limit/offset query into ChannelItem objects for the guide.
 * LimitOffsetPagingSource builds the paged query and watches the given tables for invalidation,
 * and convertRows reads one page row by row. Each row becomes a ChannelEntity plus a favorite flag
 * read from the same row.
 */
package com.syvoto.app.data

import androidx.room.RoomDatabase
import androidx.room.RoomRawQuery
import androidx.room.paging.LimitOffsetPagingSource
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

/** Paging source dos canais do guia: cada página vira uma lista de ChannelItem
 * com a flag de favorito lida da coluna "favorite" da consulta. */
class GuideChannelsPagingSource(
    rawQuery: RoomRawQuery,
    private val appDao: AppDao_Impl,
    private val database: RoomDatabase,
    tables: Array<String>,
) : LimitOffsetPagingSource<ChannelItem>(rawQuery, database, *tables) {

    /**
     * Called for each page load with a query that already carries its LIMIT and OFFSET, and
     * returns that page's rows in query order.
     */
    override suspend fun convertRows(
        limitOffsetQuery: RoomRawQuery,
        itemCount: Int,
    ): List<ChannelItem> {
        // Runs on a read-only connection outside a transaction, because it only reads.
        return performSuspending(
            database,
            true,
            false,
        ) { connection: SQLiteConnection ->
            // A consulta já traz LIMIT/OFFSET; só prepara e aplica os binds.
            val stmt: SQLiteStatement = connection.prepare(limitOffsetQuery.sql)
            // Binds must be applied before the first step, or the query's placeholders stay
            // unbound.
            limitOffsetQuery.getBindingFunction().invoke(stmt)
            try {
                // Looks each column up once by name and throws if it is missing, so the query must
                // project all eleven columns, including the computed "favorite".
                val idIdx = getColumnIndexOrThrow(stmt, "id")
                val playlistIdIdx = getColumnIndexOrThrow(stmt, "playlistId")
                val nameIdx = getColumnIndexOrThrow(stmt, "name")
                val urlIdx = getColumnIndexOrThrow(stmt, "url")
                val logoIdx = getColumnIndexOrThrow(stmt, "logo")
                val groupIdx = getColumnIndexOrThrow(stmt, "groupTitle")
                val tvgIdIdx = getColumnIndexOrThrow(stmt, "tvgId")
                val kindIdx = getColumnIndexOrThrow(stmt, "kind")
                val archiveDaysIdx = getColumnIndexOrThrow(stmt, "archiveDays")
                val ratingIdx = getColumnIndexOrThrow(stmt, "rating")
                val favoriteIdx = getColumnIndexOrThrow(stmt, "favorite")
                val result = ArrayList<ChannelItem>()
                while (stmt.step()) {
                    // Any nonzero value means favorite, so 1 gives true and 0 gives false.
                    val itemFavorite = stmt.getLong(favoriteIdx).toInt() != 0
                    // Only logo, groupTitle, tvgId and rating are checked for NULL; the other
                    // columns are read directly.
                    val entity = ChannelEntity(
                        id = stmt.getLong(idIdx),
                        playlistId = stmt.getLong(playlistIdIdx),
                        name = stmt.getText(nameIdx),
                        url = stmt.getText(urlIdx),
                        logo = if (stmt.isNull(logoIdx)) null else stmt.getText(logoIdx),
                        groupTitle = if (stmt.isNull(groupIdx)) null else stmt.getText(groupIdx),
                        tvgId = if (stmt.isNull(tvgIdIdx)) null else stmt.getText(tvgIdIdx),
                        kind = stmt.getText(kindIdx),
                        archiveDays = stmt.getLong(archiveDaysIdx).toInt(),
                        rating = if (stmt.isNull(ratingIdx)) null else stmt.getDouble(ratingIdx),
                    )
                    result.add(ChannelItem(entity, itemFavorite))
                }
                result
            } finally {
                // Runs even when a column lookup or read throws, so the statement is always
                // closed.
                stmt.close()
            }
        }
    }
}
