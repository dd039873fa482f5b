/*
 * Reads an ICAO eMRTD chip over an NFC IsoDep connection and turns DG1, an optional DG2 and DG11,
 * and the SOD into a NfcScanResult.Success. read chooses one of two paths by access key. The BAC
 * path hands secure messaging and file reading to jmrtd's PassportService. The PACE path reads
 * EF.CardAccess unprotected, sets up PaceProtocol, then selects the application and reads each
 * file in secure READ BINARY chunks of up to 256 bytes, stopping at the BER length found in the
 * first chunk. Both paths check data-group hashes against the SOD when verifySod is set, then pass
 * parsed files and raw bytes to buildResult, and close the connection in finally.
 */
package co.almeza.nfc.engine.emrtd

import android.content.Context
import android.graphics.Bitmap
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.util.Log
import co.almeza.nfc.NfcProgress
import co.almeza.nfc.NfcReadStep
import co.almeza.nfc.engine.IsoDepCardService
import co.almeza.nfc.engine.pace.CardAccessParser
import co.almeza.nfc.engine.pace.PaceError
import co.almeza.nfc.engine.pace.PaceProtocol
import co.almeza.nfc.flow.NfcAccessKey
import co.almeza.nfc.model.BiometricPhoto
import co.almeza.nfc.model.DocumentType
import co.almeza.nfc.model.NfcDataGroups
import co.almeza.nfc.model.NfcIdentity
import co.almeza.nfc.model.NfcProtocol
import co.almeza.nfc.model.NfcScanResult
import dev.keiji.jp2k.Jp2kDecoder
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import net.sf.scuba.data.Gender
import org.jmrtd.BACKey
import org.jmrtd.PassportService
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo

/**
 * Reads eMRTD data groups from a connected ICAO-compliant chip.
 * Supports both BAC (via [NfcAccessKey.Bac]) and PACE (via [NfcAccessKey.Can]).
 */
class EmrtdReader(
    context: Context,
    private val readImages: Boolean = true,
    private val verifySod: Boolean = true
) {
    /**
     * Kept only for Jp2kDecoder.init in decodeJp2ToJpeg.
     */
    private val appContext = context.applicationContext

    suspend fun read(
        tag: Tag,
        accessKey: NfcAccessKey,
        documentType: DocumentType,
        onProgress: (NfcProgress) -> Unit = {},
    ): NfcScanResult.Success = withContext(Dispatchers.IO) {
        // Taken before the branch, so readDurationMs includes connecting and authentication as
        // well as reading.
        val started = System.currentTimeMillis()
        when (accessKey) {
            is NfcAccessKey.Bac -> readWithBac(tag, accessKey, documentType, onProgress, started)
            is NfcAccessKey.Can -> readWithPace(tag, accessKey, documentType, onProgress, started)
        }
    }

    // ── BAC ──

    private suspend fun readWithBac(
        tag: Tag,
        bac: NfcAccessKey.Bac,
        documentType: DocumentType,
        onProgress: (NfcProgress) -> Unit,
        started: Long,
    ): NfcScanResult.Success {
        onProgress(NfcProgress(NfcReadStep.Connecting))
        val isoDep = requireIsoDep(tag)
        val cardService = IsoDepCardService(isoDep)
        val passportService = buildPassportService(cardService, isoDep)
        try {
            passportService.open()
            // The applet is selected before doBAC, so authentication and the later file reads run
            // against that applet.
            passportService.sendSelectApplet(false)
            passportService.doBAC(BACKey(bac.documentNumber, bac.dateOfBirth, bac.dateOfExpiry))
            onProgress(NfcProgress(NfcReadStep.SecureChannel))
            val dg1File = DG1File(passportService.getInputStream(PassportService.EF_DG1))
            onProgress(NfcProgress(NfcReadStep.ReadingDg1))
            // When readImages is false DG2 is never requested, yet ReadingDg2 progress is still
            // reported so the step sequence stays the same.
            val dg2File = if (readImages) DG2File(passportService.getInputStream(PassportService.EF_DG2)) else null
            onProgress(NfcProgress(NfcReadStep.ReadingDg2))
            val sodFile = SODFile(passportService.getInputStream(PassportService.EF_SOD))
            onProgress(NfcProgress(NfcReadStep.ReadingSod))

            // DG11 is optional: any failure to read or parse it is logged and becomes null instead
            // of failing the scan.
            val dg11File = runCatching {
                DG11File(passportService.getInputStream(PassportService.EF_DG11))
            }.onFailure {
                Log.i(TAG, "Optional DG11 is unavailable", it)
            }.getOrNull()

            // Null entries, such as a skipped DG2 or a missing DG11, are ignored by
            // verifyDataGroupHashes, so only groups actually read are checked.
            verifyDataGroupHashes(
                sodFile,
                mapOf(1 to dg1File.encoded, 2 to dg2File?.encoded, 11 to dg11File?.encoded),
            )

            return buildResult(
                protocol = NfcProtocol.BAC,
                documentType = documentType,
                isoDep = isoDep,
                dg1File = dg1File,
                dg2File = dg2File,
                dg11File = dg11File,
                dg1Encoded = dg1File.encoded,
                dg2Encoded = dg2File?.encoded,
                dg11Encoded = dg11File?.encoded,
                sodEncoded = sodFile.encoded,
                durationMs = System.currentTimeMillis() - started,
                onProgress = onProgress,
            )
        } finally {
            // Close errors are swallowed so they cannot replace an exception already thrown from
            // the try block.
            runCatching { passportService.close() }
        }
    }

    // ── PACE ──

    private suspend fun readWithPace(
        tag: Tag,
        can: NfcAccessKey.Can,
        documentType: DocumentType,
        onProgress: (NfcProgress) -> Unit,
        started: Long,
    ): NfcScanResult.Success {
        onProgress(NfcProgress(NfcReadStep.Connecting))

        val isoDep = requireIsoDep(tag)

        try {
            // EF.CardAccess is read with plain transceive before any secure channel exists,
            // because its contents feed PaceProtocol.
            val cardAccessData = readCardAccessBytes(isoDep)
            val paceInfo = runCatching { CardAccessParser.parsePaceInfo(cardAccessData) }
                .onFailure {
                    Log.w(TAG, "PACE info parse failed; falling back to defaults", it)
                }
                .getOrNull()
            // If parsing failed, paceInfo is null and PaceProtocol receives null as its third
            // argument.
            val pace = PaceProtocol(can.value, isoDep, paceInfo)

            pace.establishPACE()
            onProgress(NfcProgress(NfcReadStep.SecureChannel))
            // The application is selected through sendSecureCommand, so this happens only after
            // establishPACE has succeeded.
            selectEmrtdApplication(pace)

            val dg1Data = readDataGroup(pace, dgNumber = 1)
            onProgress(NfcProgress(NfcReadStep.ReadingDg1))

            val dg2Data = if (readImages) {
                // Maps the DG2 read fraction onto the span between the two steps' cumulative
                // fractions; with base 0.3, ceiling 0.6 and fraction 0.5 the reported value is 0.3
                // + 0.3 × 0.5 = 0.45.
                readDataGroup(pace, dgNumber = 2) { fraction ->
                    val base = NfcReadStep.ReadingDg1.cumulativeFraction
                    val ceiling = NfcReadStep.ReadingDg2.cumulativeFraction
                    onProgress(NfcProgress(
                        NfcReadStep.ReadingDg2,
                        base + (ceiling - base) * fraction.coerceIn(0f, 1f),
                    ))
                }
            } else {
                null
            }
            onProgress(NfcProgress(NfcReadStep.ReadingDg2))

            // Number 29 makes readDataGroup select file ID bytes 0x01, 0x1D, which this path uses
            // for the SOD.
            val sodData = readDataGroup(pace, dgNumber = 29)
            onProgress(NfcProgress(NfcReadStep.ReadingSod))

            // DG11 is read after the SOD, and a failed read only logs and yields null.
            val dg11Data = runCatching { readDataGroup(pace, dgNumber = 11) }
                .onFailure { Log.i(TAG, "Optional DG11 is unavailable", it) }
                .getOrNull()

            val dg1File = DG1File(ByteArrayInputStream(dg1Data))
            val dg2File = dg2Data?.let { DG2File(ByteArrayInputStream(it)) }
            // A parse failure drops the parsed DG11 but keeps dg11Data, so its raw bytes are still
            // hash-checked and still returned.
            val dg11File = dg11Data?.let {
                runCatching { DG11File(ByteArrayInputStream(it)) }
                    .onFailure { err -> Log.w(TAG, "DG11 parsing failed", err) }
                    .getOrNull()
            }
            // A malformed SOD, or data groups that do not match its hashes, fail the read.
            val sodFile = SODFile(ByteArrayInputStream(sodData))
            // Raw chip bytes are hashed here, whereas the BAC path hashes the files' re-encoded
            // bytes.
            verifyDataGroupHashes(
                sodFile,
                mapOf(1 to dg1Data, 2 to dg2Data, 11 to dg11Data),
            )

            return buildResult(
                protocol = NfcProtocol.PACE,
                documentType = documentType,
                isoDep = isoDep,
                dg1File = dg1File,
                dg2File = dg2File,
                dg11File = dg11File,
                dg1Encoded = dg1Data,
                dg2Encoded = dg2Data,
                dg11Encoded = dg11Data,
                sodEncoded = sodData,
                durationMs = System.currentTimeMillis() - started,
                onProgress = onProgress,
            )
        } finally {
            // Closing IsoDep ends the PACE session; close errors are swallowed as in the BAC path.
            runCatching { isoDep.close() }
        }
    }

    // ── Shared ──

    private fun requireIsoDep(tag: Tag): IsoDep {
        return IsoDep.get(tag)?.apply {
            // Gives each APDU exchange 12 000 ms before transceive times out; an already connected
            // tag is reused without reconnecting.
            timeout = 12_000
            if (!isConnected) connect()
        } ?: error("IsoDep is not supported on this tag")
    }

    private fun buildPassportService(cardService: IsoDepCardService, isoDep: IsoDep): PassportService {
        // The same limit is passed for both transceive length arguments, chosen by whether the tag
        // reports extended-length APDU support.
        val maxTransceiveLength = if (isoDep.isExtendedLengthApduSupported) {
            PassportService.EXTENDED_MAX_TRANCEIVE_LENGTH
        } else {
            PassportService.NORMAL_MAX_TRANCEIVE_LENGTH
        }
        return PassportService(
            cardService,
            maxTransceiveLength,
            maxTransceiveLength,
            PassportService.DEFAULT_MAX_BLOCKSIZE,
            true,
            true,
        )
    }

    private fun readCardAccessBytes(isoDep: IsoDep): ByteArray {
        val selectCardAccess = byteArrayOf(
            0x00,
            0xA4.toByte(),
            0x02,
            0x0C,
            0x02,
            0x01,
            0x1C
        )
        // The select and the read each must end in status 9000, or requireSuccessStatus throws
        // with the operation name.
        val selectResponse = isoDep.transceive(selectCardAccess)
        requireSuccessStatus(selectResponse, operation = "select EF.CardAccess")

        val readBinary = byteArrayOf(
            0x00,
            0xB0.toByte(),
            0x00,
            0x00,
            0x00
        )
        val readResponse = isoDep.transceive(readBinary)
        requireSuccessStatus(readResponse, operation = "read EF.CardAccess")
        // Strips the two trailing status bytes, leaving only the file data.
        return readResponse.copyOf(readResponse.size - 2)
    }

    private suspend fun selectEmrtdApplication(pace: PaceProtocol) {
        val aid = byteArrayOf(
            0xA0.toByte(),
            0x00,
            0x00,
            0x02,
            0x47,
            0x10,
            0x01
        )
        pace.sendSecureCommand(
            0x00,
            0xA4,
            0x04,
            0x0C,
            aid,
            null
        )
    }

    /**
     * Selects the file by the two-byte ID built from dgNumber (dgNumber 2 gives 0x01, 0x02), then
     * reads it in chunks.
     */
    private suspend fun readDataGroup(
        pace: PaceProtocol,
        dgNumber: Int,
        progress: ((Float) -> Unit)? = null,
    ): ByteArray {
        val fileId = byteArrayOf(0x01, dgNumber.toByte())
        pace.sendSecureCommand(
            0x00,
            0xA4,
            0x02,
            0x0C,
            fileId,
            null,
        )

        val firstChunk = readBinaryChunk(pace, offset = 0, length = 256)
        // An empty first chunk throws PaceError.DataGroupNotRead; the try in readWithPace lets
        // that fail the scan unless the call is DG11's.
        if (firstChunk.isEmpty()) throw PaceError.DataGroupNotRead(dgNumber)

        // When no length can be decoded, the first chunk is returned as is and progress is never
        // called.
        val totalLength = totalDataGroupLength(firstChunk) ?: return firstChunk
        // A group that fits in the first chunk is cut to its declared length, dropping any bytes
        // past the end of the object.
        if (totalLength <= firstChunk.size) {
            progress?.invoke(1f)
            return firstChunk.copyOf(totalLength)
        }

        val output = firstChunk.toMutableList()
        progress?.invoke(output.size.toFloat() / totalLength.toFloat())
        // Example: a total of 304 means a first read of 256 (progress 0.84), then a read of
        // min(256, 48) = 48 at offset 256, ending at 1.0; an empty chunk stops the loop early.
        while (output.size < totalLength) {
            val bytesToRead = minOf(256, totalLength - output.size)
            val chunk = readBinaryChunk(pace, offset = output.size, length = bytesToRead)
            if (chunk.isEmpty()) break
            output += chunk.toList()
            progress?.invoke(output.size.toFloat() / totalLength.toFloat())
        }
        return output.toByteArray()
    }

    private suspend fun readBinaryChunk(
        pace: PaceProtocol,
        offset: Int,
        length: Int,
    ): ByteArray {
        // The offset is split into P1 (high byte) and P2 (low byte), so offset 300 goes out as
        // 0x01, 0x2C; offsets above 65535 would lose their upper bits.
        return pace.sendSecureCommand(
            0x00,
            0xB0,
            (offset shr 8) and 0xFF,
            offset and 0xFF,
            null,
            length,
        )
    }

    /**
     * Returns tag size + length-field size + content length. Example: 0x61 0x82 0x01 0x2C gives
     * index 1, content 300 and 3 length bytes, so 304 in total.
     */
    private fun totalDataGroupLength(data: ByteArray): Int? {
        if (data.size < 2) return null
        var index = 0
        // A leading 0x7F is treated as a two-byte tag; any other first byte as a one-byte tag.
        if (data[index] == 0x7F.toByte()) {
            if (data.size < 3) return null
            index += 2
        } else {
            index += 1
        }
        val (contentLength, lengthBytes) = parseBerLength(data, index)
        // Zero length bytes means the length field was missing, truncated or longer than two
        // bytes, so the caller gets no total.
        if (lengthBytes == 0) return null
        return index + lengthBytes + contentLength
    }

    /**
     * Returns (content length, bytes used): short form 0x00–0x7F uses one byte, 0x81 two, 0x82
     * three; anything else gives (0, 0).
     */
    private fun parseBerLength(data: ByteArray, startIndex: Int): Pair<Int, Int> {
        if (startIndex >= data.size) return 0 to 0
        val first = data[startIndex].toInt() and 0xFF
        return when {
            first < 0x80 -> first to 1
            first == 0x81 && startIndex + 1 < data.size -> (data[startIndex + 1].toInt() and 0xFF) to 2
            first == 0x82 && startIndex + 2 < data.size -> (
                ((data[startIndex + 1].toInt() and 0xFF) shl 8) or
                    (data[startIndex + 2].toInt() and 0xFF)
                ) to 3
            else -> 0 to 0
        }
    }

    private fun verifyDataGroupHashes(sodFile: SODFile, dataGroups: Map<Int, ByteArray?>) {
        // With verifySod false no check runs, and the same flag is reported as-is in the result.
        if (!verifySod) return
        val expectedHashes = sodFile.dataGroupHashes
        // One digest instance is reused; each digest(content) call resets it, so hashes do not
        // carry over between groups.
        val digest = MessageDigest.getInstance(sodFile.digestAlgorithm)
        for ((dgNumber, content) in dataGroups) {
            if (content == null) continue
            // A group that was read but has no SOD entry fails the read as surely as a mismatched
            // hash does.
            val expected = expectedHashes[dgNumber] ?: error("SOD does not contain a hash for DG$dgNumber")
            check(MessageDigest.isEqual(expected, digest.digest(content))) {
                "DG$dgNumber does not match its hash in the SOD"
            }
        }
    }

    private fun requireSuccessStatus(response: ByteArray, operation: String) {
        // Short responses throw IllegalArgumentException; a wrong status throws
        // IllegalStateException with the status in hex, for example "6A82".
        require(response.size >= 2) { "$operation: response too short" }
        val sw1 = response[response.size - 2].toInt() and 0xFF
        val sw2 = response[response.size - 1].toInt() and 0xFF
        // Combines the last two bytes into one status word; 0x90, 0x00 gives 0x9000, the only
        // accepted value.
        val status = (sw1 shl 8) or sw2
        check(status == 0x9000) { "$operation failed with SW=${"%04X".format(status)}" }
    }

    private suspend fun buildResult(
        protocol: NfcProtocol,
        documentType: DocumentType,
        isoDep: IsoDep,
        dg1File: DG1File,
        dg2File: DG2File?,
        dg11File: DG11File?,
        dg1Encoded: ByteArray,
        dg2Encoded: ByteArray?,
        dg11Encoded: ByteArray?,
        sodEncoded: ByteArray,
        durationMs: Long,
        onProgress: (NfcProgress) -> Unit,
    ): NfcScanResult.Success {
        onProgress(NfcProgress(NfcReadStep.Finalizing))
        // Picks the first image info from the first FaceInfo that has one; a missing or empty DG2
        // gives a null photo.
        val faceImage = dg2File
            ?.faceInfos
            ?.firstNotNullOfOrNull { faceInfo -> faceInfo.faceImageInfos.firstOrNull() }
        val rawPhotoBytes = faceImage?.imageInputStream?.use { it.readBytes() }
        val photo = rawPhotoBytes?.let { normalizePhoto(it, faceImage?.mimeType) }

        // An unparseable MRZ falls back to an identity with all nine fields null, which DG11 data
        // can still fill through Dg11IdentityMapper.merge.
        val mrz = runCatching { dg1File.mrzInfo.toIdentity() }.getOrNull()
        val baseIdentity = mrz ?: NfcIdentity(null, null, null, null, null, null, null, null, null)
        val mergedIdentity = Dg11IdentityMapper.merge(baseIdentity, dg11File)
        // The raw MRZ text is added to metadata only when it could be built.
        val mrzRaw = runCatching { dg1File.mrzInfo.toCanonicalMrzText() }.getOrNull()

        onProgress(NfcProgress(NfcReadStep.Done))
        return NfcScanResult.Success(
            documentType,
            protocol,
            mergedIdentity,
            photo,
            NfcDataGroups(
                dg1Encoded.encodeBase64(),
                dg2Encoded?.encodeBase64(),
                sodEncoded.encodeBase64(),
                dg11Encoded?.encodeBase64(),
            ),
            verifySod,
            readDurationMs = durationMs,
            metadata = buildMap {
                // These metadata values describe the IsoDep link and protocol used, stored as
                // strings.
                put("isExtendedApduSupported", isoDep.isExtendedLengthApduSupported.toString())
                put("maxTransceiveLength", isoDep.maxTransceiveLength.toString())
                put("protocol", protocol.name)
                put("tech", "IsoDep")
                mrzRaw?.let { put("mrz", it) }
            },
        )
    }

    private fun MRZInfo.toIdentity(): NfcIdentity = NfcIdentity(
        documentCode?.sanitizeMrzField(),
        documentNumber?.sanitizeMrzField(),
        primaryIdentifier?.sanitizeMrzName(),
        secondaryIdentifier?.sanitizeMrzName(),
        formatMrzDate(dateOfBirth, isExpiry = false),
        formatMrzDate(dateOfExpiry, isExpiry = true),
        nationality?.sanitizeMrzField(),
        issuingState?.sanitizeMrzField(),
        gender?.toIsoCode(),
    )

    /**
     * Built from MRZInfo.toString with each line trimmed and empty lines removed; a blank result
     * becomes null.
     */
    private fun MRZInfo.toCanonicalMrzText(): String? {
        val raw = toString()
        val lines = raw.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .joinToString("\n")
        return lines.takeIf { it.isNotBlank() }
    }

    private fun String.sanitizeMrzField(): String? {
        // Filler characters are removed completely, so "AB12<<" becomes "AB12" and a field of only
        // '<' becomes null.
        val normalized = replace("<", "").trim()
        return normalized.ifEmpty { null }
    }

    private fun String.sanitizeMrzName(): String? {
        // Fillers become spaces and runs of whitespace are collapsed, so "A<<B<C" becomes "A B C".
        val normalized = replace("<", " ").replace(Regex("\\s+"), " ").trim()
        return normalized.ifEmpty { null }
    }

    private fun formatMrzDate(raw: String?, isExpiry: Boolean): String? {
        // Anything other than six digits is returned unchanged, except blank or null input, which
        // gives null.
        if (raw.isNullOrBlank() || raw.length != 6 || !raw.all { it.isDigit() }) {
            return raw?.takeIf { it.isNotBlank() }
        }
        val yy = raw.substring(0, 2)
        val mm = raw.substring(2, 4)
        val dd = raw.substring(4, 6)
        // Expiry years always get 20. Birth years 00–30 get 20 and 31–99 get 19, so "850312"
        // becomes "12/03/1985" and "250101" becomes "01/01/2025".
        val century = when {
            isExpiry -> "20"
            (yy.toIntOrNull() ?: 0) <= 30 -> "20"
            else -> "19"
        }
        return "$dd/$mm/$century$yy"
    }

    private fun Gender.toIsoCode(): String? {
        // Only male and female map to a code; every other Gender value gives null.
        return when (this) {
            Gender.MALE -> "M"
            Gender.FEMALE -> "F"
            else -> null
        }
    }

    private suspend fun normalizePhoto(raw: ByteArray, declaredMime: String?): BiometricPhoto? {
        // An empty image gives no photo rather than an empty base64 string.
        if (raw.isEmpty()) return null

        val looksJp2 = declaredMime?.lowercase()?.let { mime ->
            mime.contains("jp2") || mime.contains("jpeg2000")
        } == true || raw.startsWithJp2Signature()
        // Non-JPEG2000 images pass through untouched, labelled with the declared MIME type or
        // image/jpeg if none.
        if (!looksJp2) return BiometricPhoto(raw.encodeBase64(), declaredMime ?: "image/jpeg")

        val decodedJpeg = try {
            withTimeout(JP2_DECODE_TIMEOUT_MS) { decodeJp2ToJpeg(raw) }
        } catch (t: TimeoutCancellationException) {
            Log.w(TAG, "JPEG2000 decoding timed out; returning the original image", t)
            null
        } catch (t: CancellationException) {
            throw t
        } catch (t: Exception) {
            Log.w(TAG, "JPEG2000 decoding failed; returning the original image", t)
            null
        }
        // When decoding fails or times out, the original bytes are returned labelled image/jp2.
        return if (decodedJpeg != null) {
            BiometricPhoto(decodedJpeg.encodeBase64(), "image/jpeg")
        } else {
            BiometricPhoto(raw.encodeBase64(), "image/jp2")
        }
    }

    private fun ByteArray.startsWithJp2Signature(): Boolean {
        // Detects a bare codestream by its four leading bytes, or the boxed form by six leading
        // bytes once at least 12 bytes are present.
        val rawJ2kCodestream = size >= 4 &&
            this[0] == 0xFF.toByte() &&
            this[1] == 0x4F.toByte() &&
            this[2] == 0xFF.toByte() &&
            this[3] == 0x51.toByte()
        if (rawJ2kCodestream) return true

        if (size < 12) return false
        return this[0] == 0x00.toByte() &&
            this[1] == 0x00.toByte() &&
            this[2] == 0x00.toByte() &&
            this[3] == 0x0C.toByte() &&
            this[4] == 0x6A.toByte() &&
            this[5] == 0x50.toByte()
    }

    private suspend fun decodeJp2ToJpeg(jp2Bytes: ByteArray): ByteArray {
        // use closes the decoder after both success and failure.
        return Jp2kDecoder().use { decoder ->
            decoder.init(appContext)
            val bitmap = decoder.decodeImage(jp2Bytes)
            // The bitmap is recycled after compressing whether or not encoding succeeded, which
            // frees its pixels at once.
            try {
                ByteArrayOutputStream().use { out ->
                    val encoded = bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        JPEG_QUALITY,
                        out,
                    )
                    // A false result from compress and an empty output both throw, and
                    // normalizePhoto then falls back to the original image.
                    check(encoded) { "Failed to encode the decoded JPEG2000 bitmap as JPEG" }
                    out.toByteArray().takeIf { it.isNotEmpty() }
                        ?: error("JPEG encoder returned an empty image")
                }
            } finally {
                bitmap.recycle()
            }
        }
    }

    private fun ByteArray.encodeBase64(): String {
        return Base64.getEncoder().encodeToString(this)
    }

    private companion object {
        private const val TAG = "AlmezaNfc"
        /**
         * Upper limit in milliseconds for JPEG2000 decoding in normalizePhoto.
         */
        private const val JP2_DECODE_TIMEOUT_MS = 3_000L
        /**
         * JPEG quality from 0 to 100 used when re-encoding decoded face images.
         */
        private const val JPEG_QUALITY = 90
    }
}
