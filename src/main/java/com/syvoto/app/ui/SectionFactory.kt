package com.syvoto.app.ui

object SectionFactory {
    /**
     * Lets callers write SectionFactory(ids, kind, unlocked) like a constructor call.
     */
    operator fun invoke(ids: List<Long>, kind: String, unlocked: Boolean) = MainViewModel.Section(ids, kind, unlocked)
}
