// Part of the stand-in for the Microsoft Graph service (see GraphStandIn): the QuickXorHash that
// OneDrive reports for file content, computed over what the stand-in stores.
package com.cylenex.onedrive.stub

import java.util.Base64

/**
 * OneDrive's QuickXorHash: the bytes are XORed into a 160-bit value, each byte shifted 11 bits
 * further than the one before (wrapping around), then the length is XORed into the last 8 bytes.
 */
class QuickXorHash {
    private val data = LongArray((WIDTH_IN_BITS - 1) / 64 + 1)
    private var lengthSoFar = 0L
    private var shiftSoFar = 0

    fun update(array: ByteArray, start: Int, size: Int) {
        var vectorArrayIndex = shiftSoFar / 64
        var vectorOffset = shiftSoFar % 64
        val iterations = minOf(size, WIDTH_IN_BITS)
        for (i in 0 until iterations) {
            val isLastCell = vectorArrayIndex == data.size - 1
            val bitsInVectorCell = if (isLastCell) BITS_IN_LAST_CELL else 64
            if (vectorOffset <= bitsInVectorCell - 8) {
                var j = start + i
                while (j < size + start) {
                    data[vectorArrayIndex] = data[vectorArrayIndex] xor ((array[j].toLong() and 0xff) shl vectorOffset)
                    j += WIDTH_IN_BITS
                }
            } else {
                val index1 = vectorArrayIndex
                val index2 = if (isLastCell) 0 else vectorArrayIndex + 1
                val low = bitsInVectorCell - vectorOffset
                var xoredByte = 0L
                var j = start + i
                while (j < size + start) {
                    xoredByte = xoredByte xor (array[j].toLong() and 0xff)
                    j += WIDTH_IN_BITS
                }
                data[index1] = data[index1] xor (xoredByte shl vectorOffset)
                data[index2] = data[index2] xor (xoredByte ushr low)
            }
            vectorOffset += SHIFT
            while (vectorOffset >= bitsInVectorCell) {
                vectorArrayIndex = if (isLastCell) 0 else vectorArrayIndex + 1
                vectorOffset -= bitsInVectorCell
            }
        }
        shiftSoFar = ((shiftSoFar + SHIFT.toLong() * (size % WIDTH_IN_BITS)) % WIDTH_IN_BITS).toInt()
        lengthSoFar += size
    }

    fun digest(): ByteArray {
        val rgb = ByteArray((WIDTH_IN_BITS - 1) / 8 + 1)
        for (i in 0 until data.size - 1) {
            for (b in 0 until 8) rgb[i * 8 + b] = (data[i] ushr (8 * b)).toByte()
        }
        val last = data.size - 1
        for (b in 0 until rgb.size - last * 8) rgb[last * 8 + b] = (data[last] ushr (8 * b)).toByte()
        for (i in 0 until 8) {
            val idx = WIDTH_IN_BITS / 8 - 8 + i
            rgb[idx] = (rgb[idx].toInt() xor (lengthSoFar ushr (8 * i)).toInt()).toByte()
        }
        return rgb
    }

    fun base64(): String = Base64.getEncoder().encodeToString(digest())

    companion object {
        private const val BITS_IN_LAST_CELL = 32
        private const val SHIFT = 11
        private const val WIDTH_IN_BITS = 160
    }
}
