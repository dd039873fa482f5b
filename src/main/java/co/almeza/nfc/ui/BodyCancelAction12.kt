package co.almeza.nfc.ui

// Cancels the scan on the given activity.
internal class BodyCancelAction12(private val receiver: NfcScannerActivity) : Function0<Unit> {
    /**
     * Takes no arguments, and any exception from cancel reaches the caller.
     */
    override operator fun invoke() { receiver.cancel() }
}
