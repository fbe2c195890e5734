package com.cylenex.autosync.util

/**
 * Stand-in for the Base32 decoder with which the code hides some of its own strings (a config key
 * and the licence checker's key and pattern). Those strings are not decoded in this build: decode
 * refuses, so whatever depends on them stays unavailable and no check is passed.
 */
object Base32 {
    @JvmStatic
    fun decode(encoded: String): ByteArray =
        throw UnsupportedOperationException("hidden strings are not decoded in this build")
}
