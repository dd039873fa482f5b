/*
 * Checks MrzParser on two-line TD3 and three-line TD1 zones, and CanDetector on lines of card
 * text. The cases show that OCR letter mix-ups and spaced filler in numeric fields are repaired,
 * that a filler-padded nationality is cut to its letters and that the input lines are kept as
 * given. They also show that parse returns null when a check digit fails.
 */
package co.almeza.nfc.ocr

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MrzParserTest {

    @Test
    fun parsesTd3AndRepairsOcrConfusionsInNumericFields() {
        val mrz = MrzParser.parse(
            listOf(
                "P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<",
                // O for 0 in the birth date, I for 1 in the expiry date, spaces for fillers.
                "L898902C36UTO74O8122FI204159ZE184226B     10",
            ),
        )!!
        assertEquals("L898902C3", mrz.documentNumber)
        assertEquals("740812", mrz.dateOfBirth)
        assertEquals("120415", mrz.dateOfExpiry)
        assertEquals("ERIKSSON", mrz.surname)
        assertEquals("ANNA MARIA", mrz.givenNames)
        assertEquals("UTO", mrz.nationality)

        // A nationality padded with filler, as Germany's "D<<".
        val padded = MrzParser.parse(listOf("P<D<<MUSTERMANN<<ERIKA<<<<<<<<<<<<<<<<<<<<<<", "C01X00T478D<<6408125F2702283<<<<<<<<<<<<<<<4"))!!
        assertEquals("D", padded.nationality)
        assertEquals("C01X00T47", padded.documentNumber)
    }

    @Test
    fun parsesTd1AndRejectsABadCheckDigit() {
        val line1 = "I<UTOD231458907<<<<<<<<<<<<<<<"
        val line3 = "ERIKSSON<<ANNA<MARIA<<<<<<<<<<"
        val mrz = MrzParser.parse(listOf(line1, "7408122F1204159UTO<<<<<<<<<<<6", line3))!!
        assertEquals("D23145890", mrz.documentNumber)
        assertEquals("740812", mrz.dateOfBirth)
        assertEquals(listOf(line1, "7408122F1204159UTO<<<<<<<<<<<6", line3), mrz.lines)

        // Only the birth-date check digit changes, from 2 to 3, so the zone fails its check and
        // parse gives null.
        assertNull(MrzParser.parse(listOf(line1, "7408123F1204159UTO<<<<<<<<<<<6", line3)))
    }

    @Test
    fun canDetectorPicksTheSixDigitNumberFromMixedLines() {
        val lines = listOf("CARTE NATIONALE D'IDENTITE", "N 123456789012", "IDFRA X4RTBPFW4", "CAN 654321")
        // Of the digit runs, only the six-digit 654321 is returned; the twelve-digit number and
        // the mixed document number are passed over.
        assertEquals("654321", CanDetector.detect(lines))
        // A five-digit number alone gives null.
        assertNull(CanDetector.detect(listOf("REPUBLIQUE FRANCAISE", "12345")))
    }
}
