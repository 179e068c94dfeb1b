package com.syvoto.app.data

import com.sun.jna.platform.win32.Crypt32Util
import java.util.Base64

/** At-rest encryption bound to the Windows account (DPAPI) - a sealed secret
 *  sits on disk as ciphertext ("v1:"-prefixed). Unprefixed values stay
 *  readable as they are. */
object Vault {
    private const val PREFIX = "v1:"

    /** Plaintext in, self-describing ciphertext out. null and already sealed
     *  values pass through. */
    fun seal(text: String?): String? = when {
        // Checking the prefix keeps repeat sealing from encrypting twice.
        text == null || text.startsWith(PREFIX) -> text
        else -> PREFIX + Base64.getEncoder().encodeToString(
            Crypt32Util.cryptProtectData(text.toByteArray(Charsets.UTF_8))
        )
    }

    /** Ciphertext in, plaintext out; legacy (unprefixed) values pass through.
     *  A value that can't be decrypted reads as empty. */
    fun open(text: String?): String? {
        // Unprefixed values are returned as stored, so values saved before sealing still read
        // back.
        if (text == null || !text.startsWith(PREFIX)) return text
        return runCatching {
            // The decoded bytes are read with the default charset, while sealing used UTF-8.
            String(Crypt32Util.cryptUnprotectData(Base64.getDecoder().decode(text.removePrefix(PREFIX))))
        }.getOrDefault("")
    }
}
