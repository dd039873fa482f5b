package co.almeza.nfc.flow

/**
 * Defines which capture pipeline flow to start when the session begins.
 *
 * ## [NfcWithMrzFlow]
 *
 * Flow in which the printed MRZ of the document is scanned before NFC reading.
 *
 * ## [NfcOnlyFlow]
 *
 * Flow that goes directly to NFC reading using the provided [NfcAccessKey].
 */
sealed interface NfcScannerFlow {
    /**
     * Flow in which the printed MRZ is scanned before NFC reading.
     *
     * @param allowCanFallback whether a CAN may be used when MRZ-based access is not possible.
     */
    data class NfcWithMrzFlow(
        val allowCanFallback: Boolean = true
    ) : NfcScannerFlow

    /**
     * Flow that starts NFC reading directly with the supplied credentials.
     *
     * @param accessKey Either a [NfcAccessKey.Bac] (document number, date of birth and expiry
     *                  from the MRZ) or a [NfcAccessKey.Can] (the access number printed on the
     *                  document for PACE authentication).
     */
    data class NfcOnlyFlow(
        val accessKey: NfcAccessKey
    ) : NfcScannerFlow
}
