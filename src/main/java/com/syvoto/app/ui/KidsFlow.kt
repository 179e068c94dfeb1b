/*
 * Maps a nullable profile flow to a Boolean flow of its kids flag, passing each value through
 * KidsFlowCollector.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.ProfileEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class KidsFlow(
    private val source: Flow<ProfileEntity?>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        val adapter = KidsFlowCollector(collector)
        source.collect(adapter)
    }
}
