/*
 * Holds the application Context and a Main-dispatcher coroutine scope whose SupervisorJob keeps
 * one failed child from cancelling the others.
 */
package com.syvoto.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

open class AndroidViewModel(private val application: Context) {
    val viewModelScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    @Suppress("UNCHECKED_CAST")
    fun <T> getApplication(): T = application as T
}
