package co.almeza.nfc.engine.pace

import android.nfc.TagLostException
import android.nfc.tech.IsoDep
import android.util.Log
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * PACE (Password Authenticated Connection Establishment) Protocol Implementation
 * Used to authenticate with CAN and establish a secure channel
 */
class PaceProtocol(
    private val can: String,
    private val isoDep: IsoDep,
    private val paceInfo: PaceInfo?
) {
    private var kEnc: ByteArray? = null
    private var kMac: ByteArray? = null
    private var ssc: ByteArray? = null // Send Sequence Counter

    companion object {
        private const val NFC_LOG_TAG = "AlmezaNfc"

        // French CNI uses AES-256 for security
        private const val FrenchCniAes256Oid = "0.4.0.127.0.7.2.2.4.2.4"
        private const val DefaultPaceOid = "0.4.0.127.0.7.2.2.4.2.1" // id-PACE-ECDH-GM-AES-CBC-CMAC-128
    }

    /**
     * Establish PACE connection with CAN
     * Returns secure channel keys (KEnc, KMac) and SSC
     */
    suspend fun establishPACE(): Triple<ByteArray, ByteArray, ByteArray> = withContext(Dispatchers.IO) {
        Log.d(NFC_LOG_TAG, "[PACE] Starting protocol")

        // Step 1: Derive Kπ from CAN
        val kPi = deriveKPiFromCan(can)

        // Step 2: MSE:Set AT - Select PACE protocol
        mseSetAt()

        // Step 3: Get Nonce from chip
        val encryptedNonce = generalAuthenticateGetNonce()

        // Step 4: Decrypt Nonce
        val nonce = decryptNonce(encryptedNonce, kPi)

        // Step 5: Generate ephemeral key pair and send public key
        val (privateKey, publicKey) = BrainpoolCrypto.generateKeyPair()

        // Step 6: Mapping (GM - Generic Mapping for AES)
        val chipPublicKey = generalAuthenticateMapKeys(publicKey)

        // Step 7: Compute mapped generator
        val mappedGenerator = computeMappedGenerator(nonce, privateKey, chipPublicKey)

        // Step 8: Generate new ephemeral key with mapped generator
        val (kaPrivateKey, kaPublicKey) = generateDhKeysWithMappedGenerator(mappedGenerator)

        // Step 9: Key agreement
        val chipKaPublicKey = generalAuthenticatePerformKeyAgreement(kaPublicKey)

        // Step 10: Compute shared secret
        val sharedSecret = BrainpoolCrypto.sharedSecret(kaPrivateKey, chipKaPublicKey)

        // Step 11: Derive session keys
        val (derivedKEnc, derivedKMac) = deriveSessionKeys(sharedSecret)

        // Step 12: Mutual authentication
        mutualAuthentication(derivedKMac, chipKaPublicKey, kaPublicKey)

        // Step 13: Initialize SSC
        val derivedSsc = ByteArray(16) // Initialize SSC to zeros

        // Keys and counter are stored only after mutual authentication succeeds. A failure leaves
        // earlier values in place.
        this@PaceProtocol.kEnc = derivedKEnc
        this@PaceProtocol.kMac = derivedKMac
        // The counter starts at 16 zero bytes, so the first protected command uses a counter
        // ending in 01.
        this@PaceProtocol.ssc = derivedSsc

        Log.d(NFC_LOG_TAG, "[PACE] Protocol completed")
        Triple(derivedKEnc, derivedKMac, derivedSsc)
    }

    /**
     * Send secure command with SM over PACE
     */
    suspend fun sendSecureCommand(
        cla: Int,
        ins: Int,
        p1: Int,
        p2: Int,
        data: ByteArray? = null,
        le: Int? = null
    ): ByteArray = withContext(Dispatchers.IO) {
        // Before establishPACE completes, these are null and every secure command fails here.
        val currentKEnc = kEnc ?: throw PaceError.CommunicationError
        val currentKMac = kMac ?: throw PaceError.CommunicationError
        val currentSsc = ssc ?: throw PaceError.CommunicationError

        // Increment SSC
        val newSsc = incrementSsc(currentSsc)
        // The counter is stored before the command goes out, and processSecureResponse advances it
        // again for the reply. Each exchange therefore moves it by two. A failed send still leaves
        // it advanced.
        ssc = newSsc

        // CLA with the secure messaging bits (| 0x0C) set
        val header = byteArrayOf((cla or 0x0C).toByte(), ins.toByte(), p1.toByte(), p2.toByte())

        // Build DO'87 (encrypted data)
        var do87: ByteArray? = null
        if (data != null && data.isNotEmpty()) {
            val paddedData = padIso9797(data)
            // IV = Enc(ssc) with leading zeros
            val iv = AesHelper.encryptEcb(ByteArray(16 - newSsc.size) + newSsc, currentKEnc)
            val encrypted = AesHelper.encryptCbcNoPadding(paddedData, currentKEnc, iv)
            // The length counts the 0x01 padding-indicator byte plus the ciphertext. For example,
            // 5 data bytes pad to 16, so this yields 87 11 01 followed by 16 bytes.
            do87 = byteArrayOf(0x87.toByte()) + encodeLength(encrypted.size + 1) +
                    byteArrayOf(0x01) + encrypted
        }

        // Build DO'97 (Le)
        var do97: ByteArray? = null
        if (le != null) {
            do97 = if (le <= 256) {
                // Le of 256 is sent as a single 00 byte. Values above 256 take two bytes.
                byteArrayOf(0x97.toByte(), 0x01, (if (le == 256) 0 else le).toByte())
            } else {
                byteArrayOf(0x97.toByte(), 0x02, ((le shr 8) and 0xFF).toByte(), (le and 0xFF).toByte())
            }
        }

        // Calculate MAC over N
        var macInput = newSsc.copyOf()
        // The header is padded to a full block on its own before the data objects are appended.
        // The whole input is padded again for the CMAC.
        macInput = macInput + padIso9797(header)
        if (do87 != null) macInput = macInput + do87
        if (do97 != null) macInput = macInput + do97

        // AesCmac.calculateTruncated already returns the truncated MAC
        val mac = AesCmac.calculateTruncated(padIso9797(macInput), currentKMac)

        // Build DO'8E
        val do8e = byteArrayOf(0x8E.toByte(), mac.size.toByte()) + mac

        // Build protected data - ORDER MATTERS: DO'87, DO'97, DO'8E
        var protectedData = ByteArray(0)
        if (do87 != null) protectedData += do87
        if (do97 != null) protectedData += do97
        protectedData += do8e

        Log.d(NFC_LOG_TAG, "[PACE][SM] Command ${"%02X %02X %02X %02X".format(header[0], header[1], header[2], header[3])}")

        // Build final APDU
        val commandApdu = header + byteArrayOf(protectedData.size.toByte()) + protectedData + byteArrayOf(0x00)

        // Send and retry if needed
        val response = sendCommandWithRetry(commandApdu, "SecureMsg")
        val sw = statusWord(response)

        if (sw != 0x9000) {
            throw PaceError.CommunicationError
        }

        // Process response
        val responseData = response.copyOf(response.size - 2)
        processSecureResponse(responseData, currentKEnc, currentKMac)
    }

    // MARK: - Private Implementation

    private fun deriveKPiFromCan(can: String): ByteArray {
        // CAN must be ASCII encoded (ISO-8859-1)
        val canData = can.replace(" ", "").replace("<", "")
        if (canData.isBlank()) throw PaceError.InvalidCan

        // Spaces and '<' are removed, then the counter 00 00 00 03 is appended. For example, "123
        // 456" hashes "123456" followed by 00 00 00 03.
        val inputData = canData.toByteArray(Charsets.ISO_8859_1) + byteArrayOf(0x00, 0x00, 0x00, 0x03)

        // French CNI uses AES-256, everything else uses AES-128
        return if (paceInfo?.protocolOid == FrenchCniAes256Oid) {
            // French CNI: AES-256 requires full 32-byte SHA-256 hash
            MessageDigest.getInstance("SHA-256").digest(inputData) // Return full 32 bytes for AES-256
        } else {
            // Standard CNI uses AES-128
            MessageDigest.getInstance("SHA-1").digest(inputData).copyOf(16) // Take first 16 bytes for AES-128
        }
    }

    private suspend fun mseSetAt() {
        // mutualAuthentication resolves the OID the same way. The token includes the OID, so the
        // two must agree.
        val oidString = paceInfo?.protocolOid ?: DefaultPaceOid
        val oid = CardAccessParser.encodeOid(oidString)

        // 80 <oid-len> <oid> 83 01 02 (password reference)
        val commandData = byteArrayOf(0x80.toByte(), oid.size.toByte()) + oid +
                byteArrayOf(0x83.toByte(), 0x01, 0x02)

        val mseApdu = byteArrayOf(
            0x00.toByte(),
            0x22.toByte(),
            0xC1.toByte(),
            0xA4.toByte(),
            commandData.size.toByte()
        ) + commandData

        val response = sendCommandWithRetry(mseApdu, "MSE:Set AT")
        val sw = statusWord(response)

        if (sw != 0x9000) {
            throw IllegalArgumentException("MSE:Set AT failed")
        }

        Log.d(NFC_LOG_TAG, "[PACE] MSE:Set AT successful")
    }

    private suspend fun generalAuthenticateGetNonce(): ByteArray {
        // Command: 10 86 00 00 (empty LC before request)
        // Request: 7C 00 (Dynamic Auth Data template with empty content)
        val commandData = byteArrayOf(0x7C.toByte(), 0x00)

        // Build proper APDU with Le at the end
        val apdu = byteArrayOf(0x10.toByte(), 0x86.toByte(), 0x00, 0x00) +
                byteArrayOf(commandData.size.toByte()) +
                commandData +
                byteArrayOf(0x00) // Le

        val response = sendCommandWithRetry(apdu, "Get Nonce")
        val sw = statusWord(response)

        if (sw != 0x9000) {
            throw PaceError.CommunicationError
        }

        val respData = response.copyOf(response.size - 2)

        // Expected: 7C <length> 80 <nonce-length> <nonce>
        if (respData.size < 4 ||
            respData[0] != 0x7C.toByte() ||
            respData[2] != 0x80.toByte()) {
            throw PaceError.InvalidResponse
        }

        val nonceLen = respData[3].toInt() and 0xFF
        if (respData.size < 4 + nonceLen) {
            throw PaceError.InvalidResponse
        }

        return respData.copyOfRange(4, 4 + nonceLen)
    }

    private fun decryptNonce(encryptedNonce: ByteArray, kPi: ByteArray): ByteArray {
        // For AES-CBC, use zero IV
        val iv = ByteArray(16)
        return AesHelper.decryptCbcNoPadding(encryptedNonce, kPi, iv)
    }

    private suspend fun generalAuthenticateMapKeys(publicKey: ByteArray): ByteArray {
        // Command: 10 86 00 00 <len> 7C <len> 81 <pubkey-len> <pubkey>
        val innerData = byteArrayOf(0x81.toByte(), publicKey.size.toByte()) + publicKey
        val commandData = byteArrayOf(0x7C.toByte(), innerData.size.toByte()) + innerData

        val apdu = byteArrayOf(0x10.toByte(), 0x86.toByte(), 0x00, 0x00) +
                byteArrayOf(commandData.size.toByte()) +
                commandData +
                byteArrayOf(0x00) // Le

        val response = sendCommandWithRetry(apdu, "Map Nonce")
        val sw = statusWord(response)

        if (sw != 0x9000) {
            throw PaceError.CommunicationError
        }

        val respData = response.copyOf(response.size - 2)

        // Expected: 7C <length> 82 <length> <chip-pubkey>
        if (respData.size < 4 ||
            respData[0] != 0x7C.toByte() ||
            respData[2] != 0x82.toByte()) {
            throw PaceError.InvalidResponse
        }

        val chipPubKeyLen = respData[3].toInt() and 0xFF
        if (respData.size < 4 + chipPubKeyLen) {
            throw PaceError.InvalidResponse
        }

        return respData.copyOfRange(4, 4 + chipPubKeyLen)
    }

    private fun computeMappedGenerator(
        nonce: ByteArray,
        privateKey: ByteArray,
        chipPublicKey: ByteArray
    ): ByteArray {
        // For generic mapping: G' = [s]G + H
        // Where H is derived from the terminal's private key and the chip's public key
        // The nonce is one AES block (16 bytes) or a full BrainpoolP256r1 scalar (32 bytes)
        if (nonce.size != 16 && nonce.size != 32) {
            throw PaceError.CryptoError("Nonce must be 16 or 32 bytes for BrainpoolP256r1")
        }

        // H = [private_key] * chip_pub_key
        val h = BrainpoolCrypto.scalarMultiply(privateKey, chipPublicKey)

        // G' = [s]G + H, with s left-padded to the 32-byte scalar size
        return BrainpoolCrypto.mapGenerator(ByteArray(32 - nonce.size) + nonce, h)
    }

    private fun generateDhKeysWithMappedGenerator(mappedGenerator: ByteArray): Pair<ByteArray, ByteArray> {
        // Only the private half of the fresh pair is kept. The public key is recomputed against
        // the mapped generator.
        val privKey = BrainpoolCrypto.generateKeyPair().first
        val pub = BrainpoolCrypto.scalarMultiply(privKey, mappedGenerator)
        return Pair(privKey, pub)
    }

    private suspend fun generalAuthenticatePerformKeyAgreement(publicKey: ByteArray): ByteArray {
        // Command: 10 86 00 00 <len> 7C <len> 83 <pubkey-len> <pubkey>
        val innerData = byteArrayOf(0x83.toByte(), publicKey.size.toByte()) + publicKey
        val commandData = byteArrayOf(0x7C.toByte(), innerData.size.toByte()) + innerData

        val apdu = byteArrayOf(0x10.toByte(), 0x86.toByte(), 0x00, 0x00) +
                byteArrayOf(commandData.size.toByte()) +
                commandData +
                byteArrayOf(0x00) // Le

        val response = sendCommandWithRetry(apdu, "Key Agreement")
        val sw = statusWord(response)

        if (sw != 0x9000) {
            throw PaceError.CommunicationError
        }

        val respData = response.copyOf(response.size - 2)

        // Expected: 7C <length> 84 <length> <chip-pubkey>
        if (respData.size < 4 ||
            respData[0] != 0x7C.toByte() ||
            respData[2] != 0x84.toByte()) {
            throw PaceError.InvalidResponse
        }

        val chipPubKeyLen = respData[3].toInt() and 0xFF
        if (respData.size < 4 + chipPubKeyLen) {
            throw PaceError.InvalidResponse
        }

        return respData.copyOfRange(4, 4 + chipPubKeyLen)
    }

    private fun deriveSessionKeys(sharedSecret: ByteArray): Pair<ByteArray, ByteArray> {
        // Key size comes from the PACE info, AES-128 by default
        val keySize = paceInfo?.keySize ?: 16

        // For GM (Generic Mapping) with ECDH, H is SHA-1 for AES-128 keys and SHA-256 otherwise:
        // K_ENC = H(shared_secret || 0x00000001)
        // K_MAC = H(shared_secret || 0x00000002)
        val digest = if (keySize == 16) "SHA-1" else "SHA-256"
        val kEncHash = MessageDigest.getInstance(digest)
        // Counters 1 and 2 make KEnc and KMac differ even though both come from the same secret.
        val kEncInput = sharedSecret + byteArrayOf(0x00, 0x00, 0x00, 0x01)
        val kEnc = kEncHash.digest(kEncInput).copyOf(keySize)

        val kMacHash = MessageDigest.getInstance(digest)
        val kMacInput = sharedSecret + byteArrayOf(0x00, 0x00, 0x00, 0x02)
        val kMac = kMacHash.digest(kMacInput).copyOf(keySize)

        return Pair(kEnc, kMac)
    }

    private suspend fun mutualAuthentication(
        kMac: ByteArray,
        chipPublicKey: ByteArray,
        publicKey: ByteArray
    ) {
        // Compute authentication token
        val oidString = paceInfo?.protocolOid ?: DefaultPaceOid
        val oid = CardAccessParser.encodeOid(oidString)

        // Token = MAC(KMac, public key data object of the chip's public key)
        val tokenInput = buildPublicKeyDataObject(oid, chipPublicKey)
        // The terminal MACs the chip's key. The chip's token is checked against a MAC of the
        // terminal's own key, so each side authenticates the other's key.
        val token = AesCmac.calculateTruncated(tokenInput, kMac)

        // 85 <token-len> <token>
        val innerData = byteArrayOf(0x85.toByte(), token.size.toByte()) + token
        val commandData = byteArrayOf(0x7C.toByte(), innerData.size.toByte()) + innerData

        val apdu = byteArrayOf(0x00.toByte(), 0x86.toByte(), 0x00, 0x00) +
                byteArrayOf(commandData.size.toByte()) +
                commandData +
                byteArrayOf(0x00) // Le

        val response = sendCommandWithRetry(apdu, "Mutual Auth")
        val sw = statusWord(response)

        // The chip refuses the terminal's token (6300) when both sides derived different keys,
        // which is what a wrong CAN gives.
        if (sw == 0x6300) throw PaceError.CryptoError("Chip refused the authentication token")
        if (sw != 0x9000) {
            throw PaceError.CommunicationError
        }

        val respData = response.copyOf(response.size - 2)

        // Expected: 7C <length> 86 <length> <token>
        if (respData.size < 4 ||
            respData[0] != 0x7C.toByte() ||
            respData[2] != 0x86.toByte()) {
            throw PaceError.InvalidResponse
        }

        val chipTokenLen = respData[3].toInt() and 0xFF
        if (respData.size < 4 + chipTokenLen) {
            throw PaceError.InvalidResponse
        }

        val chipToken = respData.copyOfRange(4, 4 + chipTokenLen)

        // Verify chip's token
        val expectedTokenInput = buildPublicKeyDataObject(oid, publicKey)
        val expectedToken = AesCmac.calculateTruncated(expectedTokenInput, kMac)

        if (!chipToken.contentEquals(expectedToken)) {
            throw PaceError.CryptoError("Chip authentication token verification failed")
        }

        Log.d(NFC_LOG_TAG, "[PACE] Mutual authentication successful")
    }

    private fun buildPublicKeyDataObject(oid: ByteArray, publicKey: ByteArray): ByteArray {
        val taggedOid = byteArrayOf(0x06.toByte(), oid.size.toByte()) + oid
        val taggedPubKey = byteArrayOf(0x86.toByte(), publicKey.size.toByte()) + publicKey
        val inner = taggedOid + taggedPubKey
        // Every length in this object is written as a single byte.
        return byteArrayOf(0x7F.toByte(), 0x49, inner.size.toByte()) + inner
    }

    private fun processSecureResponse(
        data: ByteArray,
        kEnc: ByteArray,
        kMac: ByteArray
    ): ByteArray {
        val currentSsc = ssc ?: throw PaceError.CommunicationError
        var offset = 0
        var decryptedData = ByteArray(0)

        // Increment SSC for response; the incremented SSC is used for IV and MAC verification
        val verificationSsc = incrementSsc(currentSsc)
        ssc = verificationSsc

        // Parse DO'87 (encrypted data)
        var do87: ByteArray? = null
        if (data.size > 2 && data[offset] == 0x87.toByte()) {
            val (length, lengthSize) = parseBerLength(data, offset + 1)
            do87 = data.copyOfRange(offset, offset + 1 + lengthSize + length)
            // The slice skips the 0x01 padding indicator. do87 keeps the whole object because the
            // MAC is computed over it.
            val encryptedData = data.copyOfRange(offset + 1 + lengthSize + 1, offset + 1 + lengthSize + length)

            // IV = Enc(ssc)
            val iv = AesHelper.encryptEcb(ByteArray(16 - verificationSsc.size) + verificationSsc, kEnc)
            val decrypted = AesHelper.decryptCbcNoPadding(encryptedData, kEnc, iv)
            decryptedData = removePadding(decrypted)

            offset += do87.size
        }

        // Parse DO'99 (status word)
        var do99: ByteArray? = null
        // DO'99 is taken as a fixed 4 bytes: 99 02 SW1 SW2.
        if (offset + 4 <= data.size && data[offset] == 0x99.toByte()) {
            do99 = data.copyOfRange(offset, offset + 4)
            offset += 4
        }

        // Parse DO'8E (MAC); a protected response must carry it
        if (offset + 2 > data.size || data[offset] != 0x8E.toByte()) {
            throw PaceError.CryptoError("Secure messaging response MAC missing")
        }
        run {
            val macLength = data[offset + 1].toInt() and 0xFF
            val receivedMac = data.copyOfRange(offset + 2, offset + 2 + macLength)

            // Verify MAC: N = SSC || DO87 || DO99
            var macInput = verificationSsc.copyOf()
            if (do87 != null) macInput = macInput + do87
            if (do99 != null) macInput = macInput + do99

            val expectedMac = AesCmac.calculateTruncated(padIso9797(macInput), kMac)
            if (!MessageDigest.isEqual(receivedMac, expectedMac)) {
                Log.w(NFC_LOG_TAG, "[PACE][SM] Response MAC mismatch")
                throw PaceError.CryptoError("Secure messaging response MAC verification failed")
            }
        }

        return decryptedData
    }

    /**
     * Send command with retry for transient communication failures
     */
    private suspend fun sendCommandWithRetry(
        commandApdu: ByteArray,
        description: String,
        maxRetries: Int = 2
    ): ByteArray = withContext(Dispatchers.IO) {
        var lastException: Exception? = null

        // With the default of 2, there are up to three attempts, with a 100 ms pause before each
        // retry.
        for (attempt in 0..maxRetries) {
            if (attempt > 0) {
                delay(100) // Wait 100ms between retries
                Log.d(NFC_LOG_TAG, "[PACE] Retry $attempt/$maxRetries for $description")
            }

            try {
                val response = isoDep.transceive(commandApdu)
                val sw = statusWord(response)
                Log.d(NFC_LOG_TAG, "[PACE] $description -> SW=${"%04X".format(sw)} bytes=${response.size}")
                // Any response is returned as-is, including non-9000 status words. Only exceptions
                // trigger a retry, and callers check the status.
                return@withContext response
            } catch (e: Exception) {
                lastException = e
                // A lost tag ends the exchange immediately with CardRemoved and no retry.
                if (e is TagLostException || e.message?.contains("Tag was lost") == true) {
                    throw PaceError.CardRemoved
                }

                Log.e(NFC_LOG_TAG, "[PACE] $description failed", e)
                if (attempt == maxRetries) break
            }
        }

        throw lastException ?: PaceError.CommunicationError
    }

    private fun statusWord(bytes: ByteArray): Int {
        // A response shorter than two bytes yields 0. That never matches 0x9000, so callers treat
        // it as failure.
        if (bytes.size < 2) return 0
        val sw1 = bytes[bytes.size - 2].toInt() and 0xFF
        val sw2 = bytes[bytes.size - 1].toInt() and 0xFF
        return (sw1 shl 8) or sw2
    }

    private fun incrementSsc(ssc: ByteArray): ByteArray {
        val result = ssc.copyOf()
        // This is a big-endian increment with carry. For example, …00 FF becomes …01 00, and all
        // FF wraps to all zeros.
        for (i in result.size - 1 downTo 0) {
            if (result[i] == 0xFF.toByte()) {
                result[i] = 0x00
            } else {
                result[i] = (result[i] + 1).toByte()
                break
            }
        }
        return result
    }

    /**
     * For example, 17 gives 11, 200 gives 81 C8, and 300 gives 82 01 2C.
     */
    private fun encodeLength(length: Int): ByteArray = when {
        length < 128 -> byteArrayOf(length.toByte())
        length < 256 -> byteArrayOf(0x81.toByte(), length.toByte())
        else -> byteArrayOf(0x82.toByte(), ((length shr 8) and 0xFF).toByte(), (length and 0xFF).toByte())
    }

    private fun parseBerLength(data: ByteArray, offset: Int): Pair<Int, Int> {
        // An offset past the end or an unsupported length form returns (0, 0).
        if (offset >= data.size) return Pair(0, 0)
        val firstByte = data[offset].toInt() and 0xFF

        return when {
            firstByte < 0x80 -> Pair(firstByte, 1)
            firstByte == 0x81 && offset + 1 < data.size -> {
                Pair(data[offset + 1].toInt() and 0xFF, 2)
            }
            firstByte == 0x82 && offset + 2 < data.size -> {
                val length = ((data[offset + 1].toInt() and 0xFF) shl 8) or
                        (data[offset + 2].toInt() and 0xFF)
                Pair(length, 3)
            }
            else -> Pair(0, 0)
        }
    }

    private fun padIso9797(data: ByteArray): ByteArray {
        val blockSize = 16
        // At least one byte is always added. A 4-byte header becomes 16 bytes, and a 16-byte input
        // becomes 32.
        val paddingLen = blockSize - (data.size % blockSize)
        val padded = ByteArray(data.size + paddingLen)
        data.copyInto(padded)
        padded[data.size] = 0x80.toByte()
        return padded
    }

    private fun removePadding(data: ByteArray): ByteArray {
        // Everything from the last 0x80 byte onward is dropped. Data with no 0x80 is returned
        // unchanged.
        val lastIndex = data.lastIndexOf(0x80.toByte())
        return if (lastIndex >= 0) {
            data.copyOf(lastIndex)
        } else {
            data
        }
    }
}
