/*
 * Runs one authorized, metered eMRTD chip read on a Tag the caller supplies, either as a
 * suspending call that returns an NfcScanResult or as a Flow of ScanState values. Both paths
 * follow the same order: ask metering for a scan id, read the chip through EmrtdReader, then send
 * a completion report with outcome, duration, protocol and error code. PaceError values are mapped
 * to NfcScanError, any other throwable becomes ChipReadFailed, and coroutine cancellation is
 * rethrown without any report. One metering client and one chip reader are built per instance and
 * shared by both paths.
 */
package co.almeza.nfc.headless

import android.content.Context
import android.nfc.Tag
import android.util.Log
import co.almeza.nfc.NfcProgress
import co.almeza.nfc.NfcReadStep
import co.almeza.nfc.NfcScannerConfig
import co.almeza.nfc.engine.emrtd.EmrtdReader
import co.almeza.nfc.engine.pace.PaceError
import co.almeza.nfc.flow.NfcAccessKey
import co.almeza.nfc.metering.CompleteRequest
import co.almeza.nfc.metering.MeteringClient
import co.almeza.nfc.metering.MeteringException
import co.almeza.nfc.metering.ScanOutcome
import co.almeza.nfc.model.DocumentType
import co.almeza.nfc.model.NfcScanError
import co.almeza.nfc.model.NfcScanResult
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Headless NFC reader.
 *
 * Reads an eMRTD from a [Tag] obtained by the caller (e.g. from a
 * NfcAdapter.ReaderCallback), without any guided UI.
 *
 * Still authorizes the scan and reports metering.
 *
 * Usage:
 *
 * ```
 * val reader = HeadlessNfcReader(context, config)
 *
 * // One-shot:
 * val result = reader.read(tag, accessKey, documentType)
 *
 * // Observe progress:
 * reader.readAsFlow(tag, accessKey, documentType).collect { state -> ... }
 * ```
 */
class HeadlessNfcReader(
    context: Context,
    private val config: NfcScannerConfig,
) {

    /**
     * Both collaborators below are built from the application context, not the context the caller
     * passed in.
     */
    private val appContext = context.applicationContext
    private val metering = MeteringClient(appContext, config)
    /**
     * Image reading and SOD verification are fixed here from config, so every read on this
     * instance uses the same settings.
     */
    private val reader = EmrtdReader(
        appContext,
        config.readImages,
        config.verifySod,
    )

    /**
     * Read a tag within an already-active tap. Authorizes the scan, reads
     * the chip, reports the outcome and returns the result.
     */
    suspend fun read(
        tag: Tag,
        accessKey: NfcAccessKey,
        documentType: DocumentType,
    ): NfcScanResult {
        // Taken before authorization, so the reported duration includes the authorization round
        // trip.
        val startedAt = System.currentTimeMillis()

        // If authorization fails there is no scan id, so the chip is not touched and no completion
        // report is sent.
        val scanId = try {
            metering.authorizeScan(FLOW_HEADLESS)
        } catch (e: MeteringException) {
            return NfcScanResult.Failure(e.error, e.message)
        }

        return try {
            val success = reader.read(
                tag,
                accessKey,
                documentType,
            )

            // Reported before the result is returned; reportComplete catches its own send errors,
            // so a failed report still returns this success.
            reportComplete(
                scanId = scanId,
                startedAt = startedAt,
                outcome = ScanOutcome.SUCCESS,
                protocol = success.protocol.name,
                sodVerified = success.sodVerified,
                errorCode = null,
            )
            success
        } catch (e: PaceError) {
            // For example, CardRemoved becomes NfcLost, and that enum name is sent as the error
            // code.
            val error = mapPaceError(e)
            reportComplete(
                scanId = scanId,
                startedAt = startedAt,
                outcome = ScanOutcome.FAILURE,
                protocol = null,
                sodVerified = null,
                errorCode = error.name,
            )
            NfcScanResult.Failure(error, e.message)
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the caller's coroutine is not turned into a
            // ChipReadFailed result or a failure report.
            throw e
        } catch (t: Throwable) {
            // Any other throwable, including runtime errors from the reader, ends as
            // ChipReadFailed with the throwable's message.
            Log.e(TAG, "Headless read failed", t)
            reportComplete(
                scanId = scanId,
                startedAt = startedAt,
                outcome = ScanOutcome.FAILURE,
                protocol = null,
                sodVerified = null,
                errorCode = NfcScanError.ChipReadFailed.name,
            )
            NfcScanResult.Failure(NfcScanError.ChipReadFailed, t.message)
        }
    }

    /**
     * Same, but streams progress steps as a coroutine Flow. Normally ends
     * with Success or Failure.
     */
    fun readAsFlow(
        tag: Tag,
        accessKey: NfcAccessKey,
        documentType: DocumentType,
    ): Flow<ScanState> = callbackFlow {
        val startedAt = System.currentTimeMillis()
        // trySend does not suspend, and its result is ignored, so a state that cannot be buffered
        // is dropped.
        trySend(ScanState.Authorizing)

        val scanId = try {
            metering.authorizeScan(FLOW_HEADLESS)
        } catch (e: MeteringException) {
            trySend(ScanState.Failure(e.error, e.message))
            // The channel must be closed before the block returns early, because callbackFlow
            // requires either awaitClose or a closed channel when its block ends.
            close()
            return@callbackFlow
        }

        // The first Reading value comes from the Connecting step's fraction, before the reader
        // reports any progress of its own.
        trySend(ScanState.Reading(NfcProgress(NfcReadStep.Connecting).fraction))
        try {
            try {
                // Each progress callback becomes a Reading state that carries only the step's
                // fraction.
                val success = reader.read(
                    tag,
                    accessKey,
                    documentType,
                    { p -> trySend(ScanState.Reading(p.fraction)) },
                )

                // Sent before the completion report, because that report is a suspending call that
                // can take a while.
                trySend(ScanState.Finalizing)
                reportComplete(
                    scanId = scanId,
                    startedAt = startedAt,
                    outcome = ScanOutcome.SUCCESS,
                    protocol = success.protocol.name,
                    sodVerified = success.sodVerified,
                    errorCode = null,
                )
                trySend(ScanState.Success(success))
            } catch (e: PaceError) {
                val error = mapPaceError(e)
                reportComplete(
                    scanId = scanId,
                    startedAt = startedAt,
                    outcome = ScanOutcome.FAILURE,
                    protocol = null,
                    sodVerified = null,
                    errorCode = error.name,
                )
                trySend(ScanState.Failure(error, e.message))
            } catch (e: CancellationException) {
                // A cancelled collection ends here with no failure state and no report, and the
                // finally block still closes the channel.
                throw e
            } catch (t: Throwable) {
                Log.e(TAG, "Headless read failed", t)
                reportComplete(
                    scanId = scanId,
                    startedAt = startedAt,
                    outcome = ScanOutcome.FAILURE,
                    protocol = null,
                    sodVerified = null,
                    errorCode = NfcScanError.ChipReadFailed.name,
                )
                trySend(ScanState.Failure(NfcScanError.ChipReadFailed, t.message))
            }
        } finally {
            // Closing in finally ends the flow after the last state is sent, even if the read is
            // cancelled.
            close()
        }

        // The channel is already closed by this point, so this returns at once and nothing needs
        // releasing.
        awaitClose { }
    }

    private suspend fun reportComplete(
        scanId: String,
        startedAt: Long,
        outcome: ScanOutcome,
        protocol: String?,
        sodVerified: Boolean?,
        errorCode: String?,
    ) {
        // Duration is wall-clock milliseconds; startedAt 1000 and now 3500 gives 2500.
        // A report that can't be sent or queued is dropped, so it never changes the read's result.
        try {
            metering.completeScan(
                CompleteRequest(
                    scanId,
                    outcome,
                    System.currentTimeMillis() - startedAt,
                    protocol,
                    sodVerified,
                    errorCode,
                    "1.0.0",
                )
            )
        } catch (e: CancellationException) {
            // Cancellation is not treated as a dropped report; it propagates so the surrounding
            // read stops too.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "Completion report dropped", e)
        }
    }

    /**
     * This when has no else branch, so it must cover every PaceError case. CryptoError and
     * InvalidCan both become InvalidAccessKey, while communication, response and data-group errors
     * become ChipReadFailed.
     */
    private fun mapPaceError(e: PaceError): NfcScanError = when (e) {
        PaceError.CardRemoved -> NfcScanError.NfcLost
        PaceError.CommunicationError -> NfcScanError.ChipReadFailed
        is PaceError.CryptoError -> NfcScanError.InvalidAccessKey
        PaceError.InvalidCan -> NfcScanError.InvalidAccessKey
        PaceError.InvalidResponse -> NfcScanError.ChipReadFailed
        is PaceError.DataGroupNotRead -> NfcScanError.ChipReadFailed
    }

    companion object {
        /**
         * The flow label passed to authorizeScan by both read paths.
         */
        const val FLOW_HEADLESS = "Headless"
        private const val TAG = "AlmezaNfc.Headless"
    }
}
