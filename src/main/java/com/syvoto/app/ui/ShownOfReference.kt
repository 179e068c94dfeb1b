/*
 * Adapts the view model's shownOf into a suspend function value that takes a playlist list and a
 * Long.
 */
package com.syvoto.app.ui

import com.syvoto.app.data.PlaylistEntity

internal class ShownOfReference(private val receiver: MainViewModel) : suspend (List<PlaylistEntity>, Long) -> List<PlaylistEntity> {
  /**
   * Passes both arguments unchanged to shownOf on the held view model.
   */
  override suspend operator fun invoke(active: List<PlaylistEntity>, source: Long): List<PlaylistEntity> = receiver.shownOf(active, source)
}
