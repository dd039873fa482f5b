package co.almeza.nfc

/** A progress update for an NFC read. */
data class NfcProgress(
    val step: NfcReadStep,
    /** Overall progress in the range 0.0 to 1.0. */
    val fraction: Float = step.cumulativeFraction
)
