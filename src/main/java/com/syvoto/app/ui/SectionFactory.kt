package com.syvoto.app.ui

object SectionFactory {
    /**
     * Lets callers write SectionFactory(ids, kind, rus) like a constructor call.
     */
    operator fun invoke(ids: List<Long>, kind: String, rus: Boolean) = MainViewModel.Section(ids, kind, rus)
}
