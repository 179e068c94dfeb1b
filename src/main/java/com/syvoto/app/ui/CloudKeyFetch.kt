/*
 * Fetches a new cloud key from the repository, returning a CloudDevice.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.CloudDevice

/** Запрашивает новый облачный ключ. */
class CloudKeyFetch(private val viewModel: MainViewModel) {
    suspend fun run(): CloudDevice = viewModel.repo.cloud.newKey()
}
