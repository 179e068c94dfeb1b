/*
 * Empties the staged-channel table through the repository's DAO, in one call.
 */
package com.syvoto.app.data

suspend fun Repository.clearStagedChannelsOnce() {
    dao.clearStagedChannels()
}
