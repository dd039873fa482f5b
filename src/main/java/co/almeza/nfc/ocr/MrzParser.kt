/*
 * Finds and decodes a passport or ID card machine-readable zone in OCR text. Input lines are
 * uppercased and filtered to the MRZ alphabet, then cut into fixed-length candidates, each kept
 * both as read and with letters in digit positions swapped for look-alike digits. Candidates are
 * sorted into line roles by regex, and every combination is tried until one passes its checksums.
 * The object keeps no state between calls.
 */
package co.almeza.nfc.ocr

/**
 * Parses TD3 (passport) and TD1 (ID card) Machine-Readable Zone lines.
 *
 * Accepts raw noisy OCR lines and tolerates typical OCR confusions (0 vs O, 1 vs I vs L, etc.)
 * in the numeric zones by also trying a repaired copy of every candidate, and validates every
 * check digit: a candidate is only returned when all three check digits verify.
 */
object MrzParser {

    private const val TD3_LINE_LENGTH = 44
    private const val TD1_LINE_LENGTH = 30

    private val TD3_LINE1_REGEX = Regex("^[A-Z][A-Z0-9<]{1}[A-Z<]{3}[A-Z<]{39}$")
    private val TD3_LINE2_REGEX =
        Regex("^[A-Z0-9<]{9}[0-9][A-Z<]{3}[0-9]{6}[0-9][MF<][0-9]{6}[0-9][A-Z0-9<]{14}[0-9<][0-9]$")

    private val TD1_LINE1_REGEX = Regex("^[A-Z][A-Z0-9<]{1}[A-Z<]{3}[A-Z0-9<]{9}[0-9][A-Z0-9<]{15}$")
    private val TD1_LINE2_REGEX =
        Regex("^[0-9]{6}[0-9][MF<][0-9]{6}[0-9][A-Z<]{3}[A-Z0-9<]{11}[0-9]$")
    private val TD1_LINE3_REGEX = Regex("^[A-Z<]{30}$")

    /**
     * Extracts [MrzData] from the given lines, or null when no zone validates with all
     * check digits correct.
     */
    fun parse(lines: List<String>): MrzData? {
        // Splitting on line breaks lets callers pass whole OCR blocks as single strings; blank
        // results are dropped before slicing.
        val cleaned = lines
            .flatMap { it.split('\n', '\r') }
            .map(::clean)
            .filter { it.isNotBlank() }

        // The two-line passport layout is tried first, so input that holds both layouts yields the
        // passport result; the first pair in candidate order that verifies wins.
        run {
            val candidates = candidatesOfLength(cleaned, TD3_LINE_LENGTH)
            val line1s = candidates.filter { TD3_LINE1_REGEX.matches(it) }
            val line2s = candidates.filter { TD3_LINE2_REGEX.matches(it) }
            for (l1 in line1s) {
                for (l2 in line2s) {
                    parseTd3(l1, l2)?.let { return it }
                }
            }
        }

        // Every line1, line2 and line3 combination is tried, so the work grows with the product of
        // the three filtered list sizes.
        run {
            val candidates = candidatesOfLength(cleaned, TD1_LINE_LENGTH)
            val line1s = candidates.filter { TD1_LINE1_REGEX.matches(it) }
            val line2s = candidates.filter { TD1_LINE2_REGEX.matches(it) }
            val line3s = candidates.filter { TD1_LINE3_REGEX.matches(it) }
            for (l1 in line1s) {
                for (l2 in line2s) {
                    for (l3 in line3s) {
                        parseTd1(l1, l2, l3)?.let { return it }
                    }
                }
            }
        }

        return null
    }

    /** MRZ check digit algorithm: weights 7,3,1 cyclic, sum modulo 10. */
    fun checksum(input: String): Int {
        val weights = intArrayOf(7, 3, 1)
        return input.mapIndexed { i, c -> charValue(c) * weights[i % weights.size] }.sum() % 10
    }

    /**
     * A linked set drops duplicate windows and repaired copies that equal the original, while
     * keeping input order so earlier lines are tried first.
     */
    private fun candidatesOfLength(lines: List<String>, length: Int): List<String> {
        val out = linkedSetOf<String>()
        for (line in lines) {
            when {
                line.length == length -> addCandidate(out, line, length)
                line.length > length -> {
                    // An over-long line yields every window; a 46-character line gives three
                    // 44-character candidates starting at 0, 1 and 2.
                    for (i in 0..(line.length - length)) {
                        addCandidate(out, line.substring(i, i + length), length)
                    }
                }
                // Recover lines where OCR swallowed trailing filler '<' characters.
                line.length in (length - 4)..<length -> {
                    // Only lines up to four characters short are padded; a 41-character line gets
                    // three trailing '<'.
                    addCandidate(out, line.padEnd(length, '<'), length)
                }
                else -> Unit
            }
        }
        return out.toList()
    }

    private fun addCandidate(out: MutableSet<String>, candidate: String, length: Int) {
        out.add(candidate)
        out.add(repairNumericMrzZones(candidate, length))
    }

    private fun repairNumericMrzZones(line: String, length: Int): String {
        val chars = line.toCharArray()
        val numericRanges = when (length) {
            TD3_LINE_LENGTH -> listOf(9..9, 13..19, 21..27, 42..43)
            TD1_LINE_LENGTH -> listOf(14..14, 0..6, 8..14, 29..29)
            else -> emptyList()
        }
        for (range in numericRanges) {
            for (index in range) {
                if (index in chars.indices) {
                    chars[index] = asDigitLikeChar(chars[index])
                }
            }
        }
        return String(chars)
    }

    /**
     * Only letters with a common digit look-alike are mapped; any other letter stays and later
     * fails the digit checks.
     */
    private fun asDigitLikeChar(c: Char): Char = when (c) {
        'O', 'Q', 'D' -> '0'
        'I', 'L' -> '1'
        'Z' -> '2'
        'S' -> '5'
        'G' -> '6'
        'B' -> '8'
        else -> c
    }

    private fun parseTd3(line1: String, line2: String): MrzData? {
        // The regexes are checked again so the function rejects malformed input even when called
        // with unfiltered lines.
        if (!TD3_LINE1_REGEX.matches(line1)) return null
        if (!TD3_LINE2_REGEX.matches(line2)) return null

        val documentNumber = line2.substring(0, 9)
        val birthDate = line2.substring(13, 19)
        val expiryDate = line2.substring(21, 27)

        // A '<' or letter in a check position gives null, which never equals a checksum, so the
        // pair is rejected.
        if (checksum(documentNumber) != line2[9].digitToIntOrNull()) return null
        if (checksum(birthDate) != line2[19].digitToIntOrNull()) return null
        if (checksum(expiryDate) != line2[27].digitToIntOrNull()) return null

        // Dropping the first five characters skips the document code and the three-letter issuing
        // state.
        val (surname, givenNames) = parseNames(line1.substring(5))
        return MrzData(
            documentNumber = documentNumber.replace("<", ""),
            dateOfBirth = birthDate,
            dateOfExpiry = expiryDate,
            nationality = line2.substring(10, 13).replace("<", "").ifBlank { null },
            surname = surname.ifBlank { null },
            givenNames = givenNames.ifBlank { null },
            lines = listOf(line1, line2),
        )
    }

    private fun parseTd1(line1: String, line2: String, line3: String): MrzData? {
        if (!TD1_LINE1_REGEX.matches(line1)) return null
        if (!TD1_LINE2_REGEX.matches(line2)) return null
        if (!TD1_LINE3_REGEX.matches(line3)) return null

        val documentNumber = line1.substring(5, 14)
        val birthDate = line2.substring(0, 6)
        val expiryDate = line2.substring(8, 14)

        if (checksum(documentNumber) != line1[14].digitToIntOrNull()) return null
        if (checksum(birthDate) != line2[6].digitToIntOrNull()) return null
        if (checksum(expiryDate) != line2[14].digitToIntOrNull()) return null

        val (surname, givenNames) = parseNames(line3)
        return MrzData(
            documentNumber = documentNumber.replace("<", ""),
            dateOfBirth = birthDate,
            dateOfExpiry = expiryDate,
            nationality = line2.substring(15, 18).replace("<", "").ifBlank { null },
            surname = surname.ifBlank { null },
            givenNames = givenNames.ifBlank { null },
            lines = listOf(line1, line2, line3),
        )
    }

    /**
     * "SMITH<<JOHN<PAUL<<<<" splits into SMITH and JOHN<PAUL, giving surname "SMITH" and given
     * names "JOHN PAUL"; segments after the second are ignored.
     */
    private fun parseNames(nameField: String): Pair<String, String> {
        val parts = nameField.split("<<")
        val surname = parts.firstOrNull().orEmpty().replace('<', ' ').trim()
        val givenNames = parts.getOrNull(1).orEmpty().replace('<', ' ').trim()
        return surname to givenNames
    }

    private fun charValue(c: Char): Int = when (c) {
        in '0'..'9' -> c.digitToInt()
        in 'A'..'Z' -> c.code - 'A'.code + 10
        else -> 0 // '<' filler counts as zero
    }

    /**
     * Lowercase letters are uppercased; whitespace and every other symbol become '<' filler, so
     * the length is unchanged.
     */
    private fun clean(line: String): String = buildString(line.length) {
        for (rawChar in line) {
            val c = rawChar.uppercaseChar()
            when {
                c.isDigit() -> append(c)
                c in 'A'..'Z' -> append(c)
                c.isWhitespace() -> append('<')
                else -> append('<')
            }
        }
    }
}
