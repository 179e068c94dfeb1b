/*
 * Builds a MainViewModel.Filter from its five parts, passed through in the same order.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.GroupKey

fun filter(
    ids: List<Long>,
    kind: String,
    group: GroupKey?,
    query: String,
    view: MainViewModel.View
): MainViewModel.Filter {
    return MainViewModel.Filter(ids, kind, group, query, view)
}
