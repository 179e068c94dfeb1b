package com.syvoto.app.data

import java.io.IOException

/** The server does not know this device. */
class UnknownDevice : IOException("unknown device")
