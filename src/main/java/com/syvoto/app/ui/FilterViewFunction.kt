/*
 * Wraps the MainViewModel.View constructor as a suspend function object, passing fav, recent, sort
 * and unlocked in that order.
 */
package com.syvoto.app.ui

internal object FilterViewFunction : suspend (Boolean, Boolean, String, Boolean) -> MainViewModel.View {
  public override suspend operator fun invoke(fav: Boolean, recent: Boolean, sort: String, unlocked: Boolean): MainViewModel.View = MainViewModel.View(fav, recent, sort, unlocked)
}
