/*
 * Exposes forProfile as a suspend function object, passing the group counts and kids flag
 * unchanged.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.GroupCount

internal object GroupCountsForProfile : suspend (List<GroupCount>, Boolean) -> List<GroupCount> {
  public override suspend operator fun invoke(counts: List<GroupCount>, kids: Boolean): List<GroupCount> = forProfile(counts, kids)
}
