/*
 * Renders the "All" entry of the guide's group list as a GroupRow whose count and selection are
 * read from shared State.
 */
package com.syvoto.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.syvoto.app.R
import com.syvoto.app.data.GroupCount
import com.syvoto.app.data.GroupKey
import com.syvoto.app.stringResource

/** The "show all" row item. */
internal class GuideAllRowItem(
    private val vm: MainViewModel,
    private val counts: State<List<GroupCount>>,
    private val group: State<GroupKey?>,
    private val favOnly: State<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyItemScope) {
        GroupRow(
            label = stringResource(R.string.all),
            count = visibleTotal(counts.value),
            selected = group.value == null && !favOnly.value,
            onClick = { vm.showAll() },
        )
    }
}
