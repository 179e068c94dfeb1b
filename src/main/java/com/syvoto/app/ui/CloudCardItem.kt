package com.syvoto.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvoto.app.data.CloudDevice

/** Grid cell for the cloud card; renewing is set when the card asks to renew. */
internal class CloudCardItem(
    private val vm: MainViewModel,
    private val cloudDevice: State<CloudDevice?>,
    private val cloudBusy: State<Boolean>,
    private val cloudFailed: State<Boolean>,
    private val renewing: MutableState<Boolean>,
) {
    /**
     * Reads the three states during composition, so a change to any of them recomposes this cell;
     * the scope parameter is unused.
     */
    @Composable
    fun invoke(scope: LazyGridItemScope) {
        val d = cloudDevice.value
        // Sync goes straight to the view model; renew only raises the flag and leaves the
        // follow-up to whoever watches renewing.
        CloudCard(d, cloudBusy.value, cloudFailed.value, vm::syncCloud,
            onRenew = { renewing.value = true })
    }
}
