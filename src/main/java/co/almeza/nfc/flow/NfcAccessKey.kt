package co.almeza.nfc.flow

/**
 * Defines document access credentials for NFC-only reading.
 *
 * - [Bac] — Basic Access Control credentials made of the three MRZ fields
 *   (document number, date of birth, date of expiry).
 *
 * - [Can] — Card Access Number printed on the document, used for PACE
 *   (Password Authenticated Connection Establishment).
 *
 * Used by [NfcScannerFlow.NfcOnlyFlow].
 */
sealed interface NfcAccessKey {
    /** BAC credentials from the MRZ printed on the document. */
    data class Bac(
        /** The document number as printed in the MRZ. */
        val documentNumber: String,
        /** Date of birth as printed in the MRZ. */
        val dateOfBirth: String,
        /** Expiry date as printed in the MRZ. */
        val dateOfExpiry: String
    ) : NfcAccessKey

    /** Card Access Number printed on the document. */
    data class Can(val value: String) : NfcAccessKey
}
