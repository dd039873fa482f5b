package co.almeza.nfc.headless

import co.almeza.nfc.model.NfcScanError
import co.almeza.nfc.model.NfcScanResult

/**
 * States passed to the start callback: start itself sends AwaitingTag or Failure with
 * NfcUnavailable, and other states are forwarded from the reader's flow.
 */
sealed interface ScanState {
    data object Authorizing : ScanState

    /** Reader mode is armed; waiting on the user to tap their document. */
    data object AwaitingTag : ScanState

    /** A tag was found; reading is in progress. */
    data class Reading(val progress: Float) : ScanState

    data object Finalizing : ScanState

    /** The scan succeeded. */
    data class Success(val result: NfcScanResult.Success) : ScanState

    /** The scan failed. */
    data class Failure(val error: NfcScanError, val detail: String? = null) : ScanState

    /** The scan was cancelled. */
    data object Cancelled : ScanState
}
