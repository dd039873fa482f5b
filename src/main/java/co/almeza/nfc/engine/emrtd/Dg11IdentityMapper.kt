/*
 * Fills in an NfcIdentity from a DG11 file, filling only the fields the identity still lacks.
 * Every value goes through normalizeString, which turns '<' filler into spaces, collapses and
 * trims whitespace, and turns an empty result into null. A value that is exactly a known
 * three-letter country code is replaced by that country's display name. List fields have each item
 * normalized, consecutive repeats dropped while ignoring case and accents, and are then joined.
 */
package co.almeza.nfc.engine.emrtd

import co.almeza.nfc.model.NfcIdentity
import java.text.Normalizer
import java.util.Locale
import org.jmrtd.lds.icao.DG11File

object Dg11IdentityMapper {
    fun merge(identity: NfcIdentity, dg11: DG11File?): NfcIdentity {
        if (dg11 == null) {
            return identity
        }

        // Only null fields are replaced, so an existing empty string is kept.
        return identity.copy(
            fullName = identity.fullName ?: normalizeString(dg11.nameOfHolder),
            personalNumber = identity.personalNumber ?: normalizeString(dg11.personalNumber),
            placeOfBirth = identity.placeOfBirth ?: normalizeList(dg11.placeOfBirth, " "),
            address = identity.address ?: normalizeList(dg11.permanentAddress, ", "),
            telephone = identity.telephone ?: normalizeString(dg11.telephone),
            profession = identity.profession ?: normalizeString(dg11.profession),
            title = identity.title ?: normalizeString(dg11.title),
            personalSummary = identity.personalSummary ?: normalizeString(dg11.personalSummary),
            proofOfCitizenship = identity.proofOfCitizenship ?: normalizeBytes(dg11.proofOfCitizenship),
            tdNumbers = identity.tdNumbers ?: normalizeList(dg11.otherValidTDNumbers, ", "),
            custodyInfo = identity.custodyInfo ?: normalizeString(dg11.custodyInformation),
        )
    }

    private fun normalizeString(value: String?): String? {
        // "DUPONT<<JEAN " becomes "DUPONT  JEAN" and then "DUPONT JEAN".
        val normalized = value
            ?.replace("<", " ")
            ?.replace("\\s+".toRegex(), " ")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: return null

        // Matching ignores case. For example, "fra" maps to region FR and is shown in the device's
        // default locale, such as "France" for an English locale. This applies to any field whose
        // whole value is a code.
        return localizedIso3CountryName(normalized) ?: normalized
    }

    private fun normalizeList(values: List<String>?, separator: String): String? {
        // ["PARIS", "paris", "FRA"] with " " becomes "PARIS France" in an English locale. An empty
        // or null list joins to "", which normalizes to null.
        return dedupeConsecutive(values.orEmpty().mapNotNull(::normalizeString))
            .joinToString(separator)
            .let(::normalizeString)
    }

    private fun dedupeConsecutive(segments: List<String>): List<String> {
        val deduped = mutableListOf<String>()
        for (segment in segments) {
            val previous = deduped.lastOrNull()
            // Only adjacent repeats are removed, and the first spelling is kept: "Zürich" followed
            // by "ZURICH" keeps "Zürich".
            if (previous != null && previous.equalsIgnoringDiacritics(segment)) {
                continue
            }
            deduped.add(segment)
        }
        return deduped
    }

    private fun String.equalsIgnoringDiacritics(other: String): Boolean =
        foldDiacritics().equals(other.foldDiacritics(), ignoreCase = true)

    // Decomposes accented characters and strips the combining marks.
    private fun String.foldDiacritics(): String =
        Normalizer.normalize(this, Normalizer.Form.NFD)
            .replace("\\p{Mn}+".toRegex(), "")
            .trim()

    private fun normalizeBytes(value: ByteArray?): String? {
        if (value == null) {
            return null
        }
        // Decoding malformed UTF-8 does not fail. It substitutes replacement characters, so
        // ISO-8859-1 is tried only when the UTF-8 text normalizes to null.
        return normalizeString(String(value, Charsets.UTF_8)) ?: normalizeString(String(value, Charsets.ISO_8859_1))
    }

    private fun localizedIso3CountryName(value: String): String? {
        val isoCountry = ISO3_TO_ALPHA2[value.uppercase(Locale.US)] ?: return null
        // A blank display name yields null, so the caller keeps the code unchanged.
        return Locale.Builder()
            .setRegion(isoCountry)
            .build()
            .getDisplayCountry(Locale.getDefault())
            .takeIf { it.isNotBlank() }
    }

    /**
     * Only these twelve codes are converted. Any other code passes through as written.
     */
    private val ISO3_TO_ALPHA2 = mapOf(
        "FRA" to "FR",
        "BEL" to "BE",
        "CHE" to "CH",
        "LUX" to "LU",
        "DEU" to "DE",
        "ESP" to "ES",
        "ITA" to "IT",
        "NLD" to "NL",
        "PRT" to "PT",
        "GBR" to "GB",
        "USA" to "US",
        "CAN" to "CA",
    )
}
