/*
 * Receives profiles from KidsFlow's source and forwards each one's kids flag downstream; a null
 * profile becomes false.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.ProfileEntity
import kotlinx.coroutines.flow.FlowCollector

internal class KidsFlowCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<ProfileEntity?> {
    override suspend fun emit(value: ProfileEntity?) {
        collector.emit(value?.kids ?: false)
    }
}
