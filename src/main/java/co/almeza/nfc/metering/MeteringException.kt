package co.almeza.nfc.metering

import co.almeza.nfc.model.NfcScanError

/** Carries the [NfcScanError] behind a metering failure; the message is the error's name. */
class MeteringException(
    val error: NfcScanError,
    cause: Throwable? = null,
) : RuntimeException(error.name, cause)
