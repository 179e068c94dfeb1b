package com.syvoto.app.ui

import com.sun.jna.Library

/** Binding to the MSVC C runtime's `_putenv`. */
internal interface MsvcRt : Library { fun _putenv(assignment: String): Int }
