// Stand-in for jna-platform's Crypt32Util (Windows DPAPI), compiled in only off Windows (a Maven
// profile): JNA cannot call DPAPI elsewhere. Data is sealed with AES-GCM under a random key kept in
// ~/.syvoto-vault.key (readable by the owner only), so a sealed value is ciphertext at rest.
package com.sun.jna.platform.win32

import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object Crypt32Util {
    private const val IV_LENGTH = 12
    private val random = SecureRandom()

    private val key by lazy {
        val file = File(System.getProperty("user.home"), ".syvoto-vault.key")
        if (!file.exists()) {
            file.writeBytes(ByteArray(32).also(random::nextBytes))
            file.setReadable(false, false); file.setReadable(true, true)
        }
        SecretKeySpec(file.readBytes(), "AES")
    }

    private fun cipher(mode: Int, iv: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, GCMParameterSpec(128, iv)) }

    fun cryptProtectData(data: ByteArray): ByteArray {
        val iv = ByteArray(IV_LENGTH).also(random::nextBytes)
        return iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data)
    }

    /** Throws when [data] was not sealed here with this key. */
    fun cryptUnprotectData(data: ByteArray): ByteArray {
        // Here short input fails with IllegalArgumentException, where jna-platform throws
        // Win32Exception.
        require(data.size > IV_LENGTH) { "not sealed data" }
        return cipher(Cipher.DECRYPT_MODE, data.copyOf(IV_LENGTH)).doFinal(data, IV_LENGTH, data.size - IV_LENGTH)
    }
}
