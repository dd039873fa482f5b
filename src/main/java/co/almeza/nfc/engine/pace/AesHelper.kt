/*
 * Wraps JCA AES ciphers for CBC and single-block ECB without padding. Sizes are checked first, and
 * any exception from the cipher is rethrown as PaceError.CryptoError with its message. A new
 * Cipher is obtained on each call, so no cipher state is shared between calls.
 */
package co.almeza.nfc.engine.pace

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object AesHelper {
    private const val BlockSize = 16

    fun decryptCbcNoPadding(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        // Rejects keys other than 16, 24 or 32 bytes, IVs other than 16 bytes, and empty or
        // non-block-aligned data before the cipher is created, because NoPadding cannot handle a
        // partial block.
        validateInputs(data, key, iv, requireBlockAligned = true)
        return try {
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                IvParameterSpec(iv)
            )
            cipher.doFinal(data)
        } catch (exception: Exception) {
            throw PaceError.CryptoError("AES decryption failed: ${exception.message}")
        }
    }

    fun encryptCbcNoPadding(data: ByteArray, key: ByteArray, iv: ByteArray): ByteArray {
        validateInputs(data, key, iv, requireBlockAligned = true)
        return try {
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            cipher.init(
                Cipher.ENCRYPT_MODE,
                SecretKeySpec(key, "AES"),
                IvParameterSpec(iv)
            )
            cipher.doFinal(data)
        } catch (exception: Exception) {
            throw PaceError.CryptoError("AES encryption failed: ${exception.message}")
        }
    }

    /**
     * Encrypts exactly one 16-byte block; AesCmac chains this call for both its subkeys and its
     * MAC state.
     */
    fun encryptEcb(data: ByteArray, key: ByteArray): ByteArray {
        if (data.size != BlockSize) throw PaceError.CryptoError("ECB block must be 16 bytes")
        validateKeySize(key)
        return try {
            val cipher = Cipher.getInstance("AES/ECB/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
            cipher.doFinal(data)
        } catch (exception: Exception) {
            throw PaceError.CryptoError("AES-ECB encryption failed: ${exception.message}")
        }
    }

    private fun validateInputs(
        data: ByteArray,
        key: ByteArray,
        iv: ByteArray,
        requireBlockAligned: Boolean
    ) {
        validateKeySize(key)
        if (iv.size != BlockSize) throw PaceError.CryptoError("Invalid IV size: ${iv.size}")
        if (data.isEmpty()) throw PaceError.CryptoError("Data cannot be empty")
        // Both CBC methods pass true here, so 32 bytes of data are accepted and 20 bytes throw.
        if (requireBlockAligned && data.size % BlockSize != 0) {
            throw PaceError.CryptoError("Data size must be a multiple of 16")
        }
    }

    private fun validateKeySize(key: ByteArray) {
        if (key.size !in listOf(16, 24, 32)) {
            throw PaceError.CryptoError("Invalid AES key size: ${key.size}")
        }
    }
}
