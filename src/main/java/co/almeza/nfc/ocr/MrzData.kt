package co.almeza.nfc.ocr

/**
 * Parsed MRZ data extracted from the document's MRZ block.
 */
data class MrzData(
    val documentNumber: String,
    val dateOfBirth: String,
    val dateOfExpiry: String,
    val nationality: String?,
    val surname: String?,
    val givenNames: String?,
    val lines: List<String>,
)
