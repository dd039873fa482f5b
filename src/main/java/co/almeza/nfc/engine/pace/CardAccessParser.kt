/*
 * Reads the first entry of a DER-encoded set or sequence and returns its OID as dotted text, its
 * version and an optional parameter ID as a PaceInfo; it also encodes dotted OIDs into OID content
 * bytes. parsePaceInfo moves a single index forward through tag, length and value fields. It uses
 * parseLength for every length and decodeOid for the OID bytes. Structural problems throw
 * PaceError.CryptoError. Only the first inner entry is read, and any further entries are ignored.
 */
package co.almeza.nfc.engine.pace

internal object CardAccessParser {
    fun parsePaceInfo(cardAccessData: ByteArray): PaceInfo {
        var index = 0

        if (index < cardAccessData.size &&
            (cardAccessData[index].toInt() == 0x30 || cardAccessData[index].toInt() == 0x31)
        ) {
            index++
            val (_, outerLengthBytes) = parseLength(cardAccessData, index)
            index += outerLengthBytes
            if (index >= cardAccessData.size) {
                throw PaceError.CryptoError("Invalid ASN.1 structure: expected inner SEQUENCE")
            }

            if (cardAccessData[index].toInt() == 0x30 || cardAccessData[index].toInt() == 0x31) {
                index++
                val (_, innerLengthBytes) = parseLength(cardAccessData, index)
                index += innerLengthBytes
                if (index >= cardAccessData.size || cardAccessData[index].toInt() != 0x06) {
                    throw PaceError.CryptoError("Invalid ASN.1 structure: expected OID tag")
                }

                index++
                val (oidLength, oidLengthBytes) = parseLength(cardAccessData, index)
                index += oidLengthBytes
                if (index + oidLength > cardAccessData.size) {
                    throw PaceError.CryptoError("Invalid ASN.1 structure: truncated OID")
                }

                val oidData = cardAccessData.copyOfRange(index, index + oidLength)
                index += oidLength

                // If no first INTEGER is present, version stays 0; a value is taken only when its
                // length is exactly 1 byte.
                var version = 0
                if (index < cardAccessData.size && cardAccessData[index].toInt() == 0x02) {
                    index++
                    val (lengthField, lengthBytes) = parseLength(cardAccessData, index)
                    index += lengthBytes
                    if (lengthField == 1 && index < cardAccessData.size) {
                        version = cardAccessData[index].toInt() and 0xFF
                        index++
                    }
                }

                // A second 1-byte INTEGER, if present, becomes the parameter ID; otherwise it
                // stays null.
                var paramId: Int? = null
                if (index < cardAccessData.size && cardAccessData[index].toInt() == 0x02) {
                    index++
                    val (lengthField, lengthBytes) = parseLength(cardAccessData, index)
                    index += lengthBytes
                    if (lengthField == 1 && index < cardAccessData.size) {
                        paramId = cardAccessData[index].toInt() and 0xFF
                    }
                }

                return PaceInfo(
                    decodeOid(oidData),
                    version,
                    paramId
                )
            }
            throw PaceError.CryptoError("Invalid ASN.1 structure: expected inner SEQUENCE")
        }

        throw PaceError.CryptoError("Invalid ASN.1 structure: expected outer SEQUENCE")
    }

    fun encodeOid(oid: String): ByteArray {
        // Non-numeric components are dropped. The first two arcs combine into one byte as 40·first
        // + second, so "1.2" gives 0x2A.
        val values = oid.split(".").mapNotNull { it.toIntOrNull() }
        if (values.size < 2) throw PaceError.CryptoError("Invalid OID: $oid")
        val result = mutableListOf<Byte>()
        result += (40 * values[0] + values[1]).toByte()
        values.drop(2).forEach { value ->
            if (value < 128) {
                result += value.toByte()
                return@forEach
            }
            // Base-128 encoding, continuation bit set on all but the last byte
            val bytes = mutableListOf<Byte>()
            var current = value
            // Example: 162 splits into the 7-bit groups 0x01 and 0x22, most significant first, and
            // is emitted as 0x81 0x22.
            while (current > 0) {
                bytes.add(0, (current and 0x7F).toByte())
                current = current shr 7
            }
            for (byteIndex in 0 until bytes.lastIndex) {
                bytes[byteIndex] = (bytes[byteIndex].toInt() or 0x80).toByte()
            }
            result += bytes
        }
        // Returns only the OID content bytes, with no 0x06 tag or length.
        return result.toByteArray()
    }

    // Returns the decoded length and the number of bytes the length field occupies
    private fun parseLength(data: ByteArray, startIndex: Int): Pair<Int, Int> {
        if (startIndex >= data.size) throw PaceError.CryptoError("Invalid ASN.1 length")
        val first = data[startIndex].toInt() and 0xFF
        // Short form: a first byte below 0x80 is the length itself and occupies one byte.
        if ((first and 0x80) == 0) return first to 1

        // Long form: the low 7 bits count the big-endian length bytes that follow, so 0x81 0x9A
        // gives length 154 and width 2.
        val lengthBytes = first and 0x7F
        if (startIndex + lengthBytes >= data.size) {
            throw PaceError.CryptoError("Invalid ASN.1 length")
        }

        var length = 0
        for (index in 1..lengthBytes) {
            length = (length shl 8) or (data[startIndex + index].toInt() and 0xFF)
        }
        return length to 1 + lengthBytes
    }

    private fun decodeOid(data: ByteArray): String {
        if (data.isEmpty()) return ""
        val values = mutableListOf<String>()
        // The first byte holds two arcs; for example, 0x2A splits into 1 and 2.
        val first = data[0].toInt() and 0xFF
        values += (first / 40).toString()
        values += (first % 40).toString()

        var index = 1
        while (index < data.size) {
            var current = 0
            var value = data[index].toInt() and 0xFF
            // Each byte with the top bit set adds 7 bits and continues the arc. If such a byte is
            // the last byte of the data, decoding throws.
            while ((value and 0x80) != 0) {
                current = (current shl 7) or (value and 0x7F)
                index++
                if (index >= data.size) throw PaceError.CryptoError("Invalid OID encoding")
                value = data[index].toInt() and 0xFF
            }
            current = (current shl 7) or (value and 0x7F)
            values += current.toString()
            index++
        }
        return values.joinToString(".")
    }
}
