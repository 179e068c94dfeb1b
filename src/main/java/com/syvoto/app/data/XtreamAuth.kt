package com.syvoto.app.data

/** A Xtream login: the server [base] (scheme, host, port) and the credentials. */
data class XtreamAuth(val base: String, val user: String, val password: String)
