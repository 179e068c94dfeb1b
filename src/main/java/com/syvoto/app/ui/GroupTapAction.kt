package com.syvoto.app.ui

import androidx.compose.runtime.MutableState

import com.syvoto.app.data.GroupCount
import com.syvoto.app.data.GroupKey

/**
 * A group chip's click handler: a locked group is stored in [lockedGroup],
 * anything else shows the group.
 */
internal class GroupTapAction(
    private val count: GroupCount,
    private val key: GroupKey,
    private val vm: MainViewModel,
    private val lockedGroup: MutableState<GroupKey?>,
) : () -> Unit {
    override fun invoke() {
        // A locked group is only recorded in lockedGroup and is not shown, so the group view never
        // opens for it here.
        if (count.locked) lockedGroup.value = key else vm.showGroup(key)
    }
}
