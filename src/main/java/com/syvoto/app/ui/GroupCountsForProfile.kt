package com.syvoto.app.ui

import com.syvoto.app.data.GroupCount

/**
 * Calls forProfile with the group counts and the flag, unchanged, as a suspend function value.
 */
internal object GroupCountsForProfile : suspend (List<GroupCount>, Boolean) -> List<GroupCount> {
  public override suspend operator fun invoke(p1: List<GroupCount>, p2: Boolean): List<GroupCount> = forProfile(p1, p2)
}
