package co.almeza.nfc.ocr

/**
 * OCR-extracted fields from a document image.
 *
 * [mrz] and [can] are null when OCR could not read them.
 */
data class OcrCapture(
    val rawText: List<String>,
    val mrz: MrzData? = null,
    val can: String? = null,
)
