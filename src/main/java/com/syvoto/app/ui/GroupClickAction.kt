package com.syvoto.app.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import com.syvoto.app.data.GroupCount
import com.syvoto.app.data.GroupKey
import kotlinx.coroutines.CoroutineScope

/** Group-row click: a locked group is stored in lockedGroup, otherwise the grid is filtered to it and scrolled to top. */
internal fun GroupClickAction(
    g: GroupCount,
    k: GroupKey,
    vm: MainViewModel,
    lockedGroup: MutableState<GroupKey?>,
    scope: CoroutineScope,
    grid: LazyGridState,
): () -> Unit =
    {
        if (g.locked) lockedGroup.value = k
        else { vm.showGroup(k); scrollToTop(scope, grid) }
    }
