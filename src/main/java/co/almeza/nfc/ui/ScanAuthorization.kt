package co.almeza.nfc.ui

import co.almeza.nfc.metering.MeteringException
import co.almeza.nfc.model.NfcScanError
import co.almeza.nfc.model.NfcScanResult
import kotlin.coroutines.cancellation.CancellationException

/**
 * Authorizes this scan with the metering client and records when it started.
 * Any failure finishes the activity with a failure result.
 */
internal suspend fun NfcScannerActivity.startScanAuthorization() {
  try {
    scanId = metering.authorizeScan(flowName(flow))
    // The start time is set only after authorization succeeds, so a failed attempt leaves
    // scanStartedAt untouched.
    scanStartedAt = System.currentTimeMillis()
  } catch (e: MeteringException) {
    finishWith(NfcScanResult.Failure(e.error, e.message))
  } catch (e: CancellationException) {
    throw e
  } catch (t: Throwable) {
    finishWith(NfcScanResult.Failure(NfcScanError.Unknown, t.message))
  }
}
