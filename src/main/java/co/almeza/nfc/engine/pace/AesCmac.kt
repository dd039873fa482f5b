/*
 * Computes an AES-CMAC tag with a 16-, 24- or 32-byte key and exposes only its first 8 bytes.
 * Subkeys K1 and K2 come from encrypting a zero block. The last message block is masked with one
 * of them. All blocks are then chained through AesHelper's single-block ECB, starting from a zero
 * state.
 */
package co.almeza.nfc.engine.pace

import kotlin.experimental.xor

object AesCmac {
    private const val BlockSize = 16

    // Reduction constant for 128-bit block subkey generation
    private val Rb = 0x87.toByte()

    /**
     * Keeps the leftmost 8 of the 16 tag bytes.
     */
    fun calculateTruncated(data: ByteArray, key: ByteArray): ByteArray =
        calculate(data, key).copyOfRange(0, 8)

    private fun calculate(data: ByteArray, key: ByteArray): ByteArray {
        if (key.size !in listOf(16, 24, 32)) throw PaceError.CryptoError("Invalid key size for CMAC")
        val (k1, k2) = generateSubKeys(key)
        // Splits the data into 16-byte chunks, where the last one may be short; for example, 20
        // bytes give one 16-byte block and one 4-byte block. Empty input becomes a single empty
        // block, so it is padded to 0x80 plus zeros and masked with K2.
        val blocks =
            if (data.isEmpty()) mutableListOf(ByteArray(0))
            else (0 until ((data.size + BlockSize - 1) / BlockSize)).map {
                val start = it * BlockSize
                data.copyOfRange(start, minOf(start + BlockSize, data.size))
            }.toMutableList()
        // A complete last block is masked with K1, an incomplete (padded) one with K2
        blocks[blocks.lastIndex] = if (data.isNotEmpty() && data.size % BlockSize == 0) {
            xor(blocks.last(), k1)
        } else {
            xor(pad(blocks.last()), k2)
        }
        var state = ByteArray(BlockSize)
        blocks.forEach { block ->
            state = encryptBlock(xor(state, block), key)
        }
        return state
    }

    private fun generateSubKeys(key: ByteArray): Pair<ByteArray, ByteArray> {
        val l = encryptBlock(ByteArray(BlockSize), key)
        val k1 = shiftLeftWithRb(l)
        val k2 = shiftLeftWithRb(k1)
        return k1 to k2
    }

    private fun encryptBlock(block: ByteArray, key: ByteArray): ByteArray =
        AesHelper.encryptEcb(block, key)

    /**
     * Precondition: the block is shorter than 16 bytes, otherwise writing the 0x80 marker at
     * block.size is out of range.
     */
    private fun pad(block: ByteArray): ByteArray {
        val padded = ByteArray(BlockSize)
        block.copyInto(padded)
        padded[block.size] = 0x80.toByte()
        return padded
    }

    private fun shiftLeftWithRb(input: ByteArray): ByteArray {
        val result = ByteArray(input.size)
        var carry = 0
        // Walks from the last byte to the first so the top bit of each byte carries into the byte
        // before it.
        for (i in input.lastIndex downTo 0) {
            val value = input[i].toInt() and 0xFF
            result[i] = ((value shl 1) or carry).toByte()
            carry = (value ushr 7) and 1
        }
        // Checks the input's top bit, which the shift dropped, to decide whether the reduction
        // constant is applied.
        if ((input[0].toInt() and 0x80) != 0) {
            result[result.lastIndex] = result.last() xor Rb
        }
        return result
    }

    /**
     * The result has the length of a, so b must be at least as long.
     */
    private fun xor(a: ByteArray, b: ByteArray): ByteArray =
        ByteArray(a.size) { index -> (a[index].toInt() xor b[index].toInt()).toByte() }
}
