package com.syvoto.app.ui

/**
 * Passes its four arguments to the View constructor in the same order, with no checks.
 */
internal object FilterViewFunction : suspend (Boolean, Boolean, String, Boolean) -> MainViewModel.View {
  public override suspend operator fun invoke(p1: Boolean, p2: Boolean, p3: String, p4: Boolean): MainViewModel.View = MainViewModel.View(p1, p2, p3, p4)
}
