/*
 * Declares a marker annotation whose retention keeps it readable at runtime.
 */
package com.syvoto.app

@Retention(AnnotationRetention.RUNTIME)
annotation class StringRes
