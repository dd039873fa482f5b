package co.almeza.nfc

import co.almeza.nfc.model.DocumentType
import java.util.Locale

/** Configuration for a scan. */
data class NfcScannerConfig(
    val baseURL: String,
    val jwtProvider: JwtProvider,
    val theme: NfcScannerTheme = NfcScannerTheme(),
    /** Defaults to the device locale. */
    val locale: Locale = Locale.getDefault(),
    val textOverrides: Map<String, String> = emptyMap(),
    /** Document types allowed for the scan. */
    val allowedDocuments: Set<DocumentType> = setOf(DocumentType.PASSPORT, DocumentType.ID_CARD),
    val readImages: Boolean = true,
    val verifySod: Boolean = true,
    val enableActiveAuthentication: Boolean = false,
    val enableChipAuthentication: Boolean = false,
    /** Optional CSCA master list for passive verification. */
    val cscaMasterList: ByteArray? = null,
    val readTimeoutMs: Long = 60_000,
    val meteringMode: MeteringMode = MeteringMode.LENIENT,
    val offlineWindowMs: Long = 24L * 60 * 60 * 1000,
    /** Time allowed for [jwtProvider] to return a token. */
    val jwtProviderTimeoutMs: Long = 15_000
)
