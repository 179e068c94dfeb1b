package com.syvoto.app.ui

import com.syvoto.app.data.GroupCount

/**
 * Applies the same forProfile filtering to guide groups as to group counts.
 */
internal object GuideGroupsForProfile : suspend (List<GroupCount>, Boolean) -> List<GroupCount> {
  public override suspend operator fun invoke(p1: List<GroupCount>, p2: Boolean): List<GroupCount> = forProfile(p1, p2)
}
