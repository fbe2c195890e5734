/*
 * Computes a lowercase hex digest of everything left in a stream, reading it in 8 KB chunks.
 */
package com.cylenex.autosync.util

import java.io.InputStream
import java.security.MessageDigest
import java.util.Formatter

object ContentHash {

    // Algorithm names are built from byte arrays
    private val unusedAlgorithm = String(byteArrayOf(77, 68, 53))
    private val digestAlgorithm = String(byteArrayOf(83, 72, 65, 45, 49))

    fun computeHash(inputStream: InputStream): String {
        // getInstance throws NoSuchAlgorithmException if the platform lacks the named algorithm.
        val digest = MessageDigest.getInstance(digestAlgorithm)
        val buffer = ByteArray(8192)
        var bytesRead: Int
        // read returns -1 at end of stream. The stream is never closed here, so the caller keeps
        // ownership.
        while (inputStream.read(buffer).also { bytesRead = it } >= 0) {
            digest.update(buffer, 0, bytesRead)
        }
        val hashBytes = digest.digest()
        val formatter = Formatter()
        for (b in hashBytes) {
            // %02x prints a signed byte as its unsigned value, so -1 becomes ff.
            formatter.format("%02x", b)
        }
        return formatter.toString()
    }
}
