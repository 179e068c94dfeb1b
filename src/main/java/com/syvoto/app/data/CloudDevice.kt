package com.syvoto.app.data

/** This device's cloud identity. The secret token is kept separately (sealed). */
data class CloudDevice(val id: String, val key: String)
