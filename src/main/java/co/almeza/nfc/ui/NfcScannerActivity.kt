package co.almeza.nfc.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import co.almeza.nfc.NfcProgress
import co.almeza.nfc.NfcScanner
import co.almeza.nfc.NfcScannerConfig
import co.almeza.nfc.engine.emrtd.EmrtdReader
import co.almeza.nfc.engine.pace.PaceError
import co.almeza.nfc.flow.NfcAccessKey
import co.almeza.nfc.flow.NfcScannerFlow
import co.almeza.nfc.internal.ConfigCarrier
import co.almeza.nfc.internal.ResultEnvelope
import co.almeza.nfc.metering.CompleteRequest
import co.almeza.nfc.metering.MeteringClient
import co.almeza.nfc.metering.ScanOutcome
import co.almeza.nfc.model.DocumentType
import co.almeza.nfc.model.NfcScanError
import co.almeza.nfc.model.NfcScanResult
import co.almeza.nfc.ocr.OcrCapture
import co.almeza.nfc.ui.ocr.OcrCaptureScreen
import co.almeza.nfc.ui.screen.BrandedHeader
import co.almeza.nfc.ui.screen.CanCaptureScreen
import co.almeza.nfc.ui.screen.DocumentSelectionScreen
import co.almeza.nfc.ui.screen.MrzCaptureScreen
import co.almeza.nfc.ui.screen.NfcReadingScreen
import co.almeza.nfc.ui.screen.NfcReadyScreen
import co.almeza.nfc.ui.screen.NfcWaitingScreen
import co.almeza.nfc.ui.screen.ResultScreen
import co.almeza.nfc.ui.theme.NfcScannerTheme
import kotlinx.coroutines.launch

/**
 * The single host for the SDK's NFC scanning UI.
 *
 * The activity:
 *  1. Reads its [NfcScannerConfig] + [NfcScannerFlow] through a handle in the
 *     intent extras (see [ConfigCarrier]).
 *  2. Picks the right screen for the flow variant + current state.
 *  3. Enables NFC reader mode once the user has started the chip scan.
 *  4. On a discovered tag, runs the read, streams typed [NfcProgress] events
 *     into the screen, and finishes with the typed result.
 *
 * MRZ/CAN UIs and the document-selection screen are implemented as Compose
 * destinations on this same activity; the activity owns the cross-screen
 * navigation state.
 */
class NfcScannerActivity : ComponentActivity() {

    private lateinit var config: NfcScannerConfig
    internal lateinit var flow: NfcScannerFlow

    /**
     * Lazy because config is lateinit. Touching reader before onCreate assigns config throws
     * UninitializedPropertyAccessException.
     */
    private val reader by lazy { EmrtdReader(applicationContext, config.readImages, config.verifySod) }
    private var nfcAdapter: NfcAdapter? = null

    // Compose-observable UI state. Mutating these recomposes the active screen.
    private var screenState: ScreenState by mutableStateOf(ScreenState.Loading)
    private var progress: NfcProgress? by mutableStateOf(null)

    // Metering client plus the current scan's id and start time.
    internal lateinit var metering: MeteringClient
    internal var scanId: String? = null
    internal var scanStartedAt: Long = 0L

    /**
     * When true the NFC reader mode is held open (the chip can be scanned).
     * Only flipped to true by an explicit user gesture — entering a screen does
     * NOT arm the chip.
     */
    @Volatile
    private var nfcScanEnabled: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val handle = intent.getStringExtra(NfcScanner.EXTRA_CONFIG_HANDLE)
        // A missing extra and a handle the carrier returns null for both end in the same Failure.
        val carried = handle?.let { ConfigCarrier.take(it) }
        if (carried == null) {
            finishWith(NfcScanResult.Failure(NfcScanError.Unknown, "Missing config handle"))
            return
        }
        config = carried.first
        flow = carried.second
        metering = MeteringClient(applicationContext, config)

        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // A device without an NFC adapter is rejected before the enabled check; after this check
        // nfcAdapter is non-null.
        if (nfcAdapter == null) {
            finishWith(NfcScanResult.Failure(NfcScanError.NfcUnavailable))
            return
        }
        if (nfcAdapter?.isEnabled == false) {
            finishWith(NfcScanResult.Failure(NfcScanError.NfcDisabled))
            return
        }

        // Content is set only after every early-finish check, so a rejected launch never composes
        // UI.
        setContent {
            NfcScannerTheme(config.theme) {
                // Branded header at the top, the current screen's body below it.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    val strings = remember(config) { Strings.resolver(config) }
                    BrandedHeader(strings = strings)
                    Body(strings = strings)
                }
            }
        }

        // The first composition may run with Loading; this assignment recomposes to the real first
        // screen.
        screenState = when (val f = flow) {
            is NfcScannerFlow.NfcOnlyFlow ->
                ScreenState.AwaitingTag(
                    accessKey = f.accessKey,
                    documentType = inferDocType(f.accessKey),
                )
            is NfcScannerFlow.NfcWithMrzFlow -> {
                val allowed = config.allowedDocuments
                // A single allowed document skips the selection screen. An empty list also lands
                // on SelectDocument, with nothing to pick.
                if (allowed.size == 1) {
                    pickInitialEntryFor(allowed.first())
                } else {
                    ScreenState.SelectDocument
                }
            }
        }

        // Open a metered scan session and note when it started.
        lifecycleScope.launch { startScanAuthorization() }
    }

    /**
     * Top-level screen dispatch. Renders into the Column body slot.
     */
    @Composable
    private fun Body(strings: (String) -> String) {
        when (val s = screenState) {
            ScreenState.Loading -> {
                NfcWaitingScreen(
                    progress = progress,
                    strings = strings,
                    onCancel = { cancel() },
                )
            }
            // Picking a document goes straight to its initial entry screen; cancelling here
            // finishes with Cancelled.
            ScreenState.SelectDocument -> {
                DocumentSelectionScreen(
                    allowed = config.allowedDocuments,
                    strings = strings,
                    onPick = { screenState = pickInitialEntryFor(it) },
                    onCancel = { cancel() },
                )
            }
            is ScreenState.OcrCapture -> {
                OcrCaptureScreenWithFallback(
                    documentType = s.documentType,
                    strings = strings,
                    onDetected = { capture: OcrCapture ->
                        screenState = stateFromOcr(capture, s.documentType)
                    },
                    onSwitchToManual = { screenState = manualEntryFor(s.documentType) },
                    onClose = { cancel() },
                )
            }
            is ScreenState.EnterMrz -> {
                MrzCaptureScreen(
                    strings = strings,
                    onSubmit = { docNum, dob, doe ->
                        screenState = ScreenState.AwaitingTag(
                            accessKey = NfcAccessKey.Bac(docNum, dob, doe),
                            documentType = s.documentType,
                        )
                    },
                    onCancel = { cancel() },
                )
            }
            is ScreenState.EnterCan -> {
                CanCaptureScreen(
                    strings = strings,
                    onSubmit = { can ->
                        screenState = ScreenState.AwaitingTag(
                            accessKey = NfcAccessKey.Can(can),
                            documentType = s.documentType,
                        )
                    },
                    onCancel = { cancel() },
                )
            }
            is ScreenState.AwaitingTag -> {
                // Switches to the reading screen once the user has started the scan.
                var scanStarted by remember { mutableStateOf(false) }
                // scanStarted lives only while this branch is composed. Returning here from
                // another state, such as after retry, starts again at the ready screen.
                if (!scanStarted) {
                    // The flag is set before reader mode is enabled, so a tag delivered
                    // immediately still passes the guard in onTagDiscovered.
                    NfcReadyScreen(
                        documentType = s.documentType,
                        strings = strings,
                        onScanTap = { nfcScanEnabled = true; enableNfcReaderMode(); scanStarted = true },
                        onCancel = { cancel() },
                    )
                } else {
                    NfcReadingScreen(
                        progress = progress,
                        strings = strings,
                        onCancel = { cancel() },
                    )
                }
            }
            // Reading and ActiveScan render the same reading screen.
            ScreenState.Reading,
            is ScreenState.ActiveScan -> {
                NfcReadingScreen(
                    progress = progress,
                    strings = strings,
                    onCancel = { cancel() },
                )
            }
            is ScreenState.Result -> {
                ResultScreen(
                    title = s.title,
                    body = s.body,
                    onComplete = { finishWith(s.result) },
                    onRetry = if (s.retryable) {
                        { retry() }
                    } else {
                        null
                    },
                    strings = strings,
                )
            }
        }
    }

    /**
     * Dispatches to [OcrCaptureScreen] only once CAMERA is granted.
     *
     * If the permission is missing it is requested via
     * [ActivityResultContracts.RequestPermission] and the camera is bound only
     * after it is granted. Denial falls back to the manual entry screen for the
     * document type so the scan flow remains completable without the camera.
     *
     * `rememberLauncherForActivityResult` MUST be called from composition, so the
     * launcher lives here rather than in the onClick.
     */
    @Composable
    private fun OcrCaptureScreenWithFallback(
        documentType: DocumentType,
        strings: (String) -> String,
        onDetected: (OcrCapture) -> Unit,
        onSwitchToManual: () -> Unit,
        onClose: () -> Unit,
    ) {
        val ctx = LocalContext.current
        // Read once per entry into composition; later grants arrive only through the launcher
        // callback.
        var hasCamera by remember {
            mutableStateOf(
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) ==
                    PackageManager.PERMISSION_GRANTED,
            )
        }
        val requestCameraPermission = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestPermission(),
        ) { granted ->
            if (granted) {
                hasCamera = true
            } else {
                // Denied (once or permanently) → silently fall back to the
                // manual entry screen for this document type.
                onSwitchToManual()
            }
        }
        // Prompt once on entry if not already granted.
        LaunchedEffect(Unit) {
            // Runs once each time this composable enters composition, so re-entering the OCR state
            // re-prompts if permission is still missing.
            if (!hasCamera) requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
        if (hasCamera) {
            OcrCaptureScreen(
                documentType = documentType,
                onDetected = onDetected,
                onCancel = onClose,
            )
        } else {
            // Transient: shown while the permission request is pending.
            NfcWaitingScreen(progress = null, strings = strings, onCancel = onClose)
        }
    }

    /**
     * When a capture holds both an MRZ and a CAN, the MRZ wins and a BAC key is built.
     */
    private fun stateFromOcr(capture: OcrCapture, documentType: DocumentType): ScreenState = when {
        capture.mrz != null -> ScreenState.AwaitingTag(
            accessKey = NfcAccessKey.Bac(
                documentNumber = capture.mrz.documentNumber,
                dateOfBirth = capture.mrz.dateOfBirth,
                dateOfExpiry = capture.mrz.dateOfExpiry,
            ),
            documentType = documentType,
        )
        capture.can != null -> ScreenState.AwaitingTag(
            accessKey = NfcAccessKey.Can(capture.can),
            documentType = documentType,
        )
        else -> manualEntryFor(documentType)
    }

    /**
     * Exhaustive over DocumentType: a new type needs its own manual entry screen here.
     */
    private fun manualEntryFor(documentType: DocumentType): ScreenState = when (documentType) {
        DocumentType.PASSPORT -> ScreenState.EnterMrz(documentType)
        DocumentType.ID_CARD -> ScreenState.EnterCan(documentType)
    }

    override fun onResume() {
        super.onResume()
        // Reader mode is opt-in: only re-arm it if the user already tapped
        // Scan NFC chip (which sets nfcScanEnabled).
        if (nfcScanEnabled) enableNfcReaderMode()
    }

    override fun onPause() {
        super.onPause()
        // Reader mode is tied to the foreground activity, so it is dropped on every pause and
        // re-enabled in onResume only if the user had armed it.
        nfcAdapter?.disableReaderMode(this)
    }

    private fun enableNfcReaderMode() {
        // Polls NFC-A and NFC-B only. SKIP_NDEF_CHECK stops the platform from probing the tag for
        // NDEF before the callback runs.
        nfcAdapter?.enableReaderMode(
            this,
            { tag -> onTagDiscovered(tag) },
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null,
        )
    }

    private fun onTagDiscovered(tag: Tag) {
        val s = screenState
        // Guard: only read after the user has explicitly started the scan.
        if (!nfcScanEnabled) {
            return
        }
        // Only the two key-carrying states lead to a read. Once Reading is set below, a tag
        // rediscovered mid-read falls into the else branch and is ignored.
        val (accessKey, documentType) = when (s) {
            is ScreenState.AwaitingTag -> s.accessKey to s.documentType
            is ScreenState.ActiveScan -> s.accessKey to s.documentType
            else -> return
        }

        // Show the reading screen for the duration of the chip read.
        screenState = ScreenState.Reading

        lifecycleScope.launch {
            val startedAt = System.currentTimeMillis()
            try {
                val result = reader.read(
                    tag = tag,
                    accessKey = accessKey,
                    documentType = documentType,
                    onProgress = { progress = it },
                )
                reportComplete(
                    outcome = ScanOutcome.SUCCESS,
                    protocol = result.protocol.name,
                    sodVerified = result.sodVerified,
                    errorCode = null,
                )
                // A successful read finishes at once with RESULT_OK. Failures below stay on a
                // Result screen until the user completes or retries.
                finishWith(result)
            } catch (e: PaceError) {
                val err = mapPaceError(e)
                reportComplete(ScanOutcome.FAILURE, null, null, err.name)
                screenState = ScreenState.Result.failure(err, e.message, retryable(err))
            } catch (t: Throwable) {
                Log.e(TAG, "Read failed", t)
                reportComplete(ScanOutcome.FAILURE, null, null, NfcScanError.ChipReadFailed.name)
                screenState = ScreenState.Result.failure(NfcScanError.ChipReadFailed, t.message, retryable = true)
            }
        }
    }

    /**
     * Fire-and-forget report of the scan outcome. Skipped when no scanId has
     * been issued.
     */
    private fun reportComplete(
        outcome: ScanOutcome,
        protocol: String?,
        sodVerified: Boolean?,
        errorCode: String?,
    ) {
        // scanId is assigned by the coroutine started in onCreate, so an outcome reported before
        // authorization returns (an early cancel, say) is dropped rather than queued.
        val sid = scanId ?: return
        lifecycleScope.launch {
            metering.completeScan(
                CompleteRequest(
                    scanId = sid,
                    outcome = outcome,
                    durationMs = System.currentTimeMillis() - scanStartedAt,
                    protocol = protocol,
                    sodVerified = sodVerified,
                    errorCode = errorCode,
                    sdkVersion = "1.0.0",
                ),
            )
        }
    }

    private fun retry() {
        // This mirrors the initial-state choice in onCreate; the two must be kept in step.
        screenState = when (val f = flow) {
            is NfcScannerFlow.NfcOnlyFlow -> ScreenState.AwaitingTag(
                accessKey = f.accessKey,
                documentType = inferDocType(f.accessKey),
            )
            is NfcScannerFlow.NfcWithMrzFlow ->
                if (config.allowedDocuments.size == 1) {
                    pickInitialEntryFor(config.allowedDocuments.first())
                } else {
                    ScreenState.SelectDocument
                }
        }
        progress = null
        // Disarm the chip until the user explicitly gestures again — otherwise a
        // retry could re-capture a still-held chip immediately.
        nfcScanEnabled = false
        // With nfcScanEnabled false, onResume will not re-arm reader mode either. Only the next
        // Scan tap does.
        nfcAdapter?.disableReaderMode(this)
    }

    private fun cancel() {
        // Report a CANCELLED outcome before leaving.
        reportComplete(ScanOutcome.CANCELLED, null, null, null)
        finishWith(NfcScanResult.Cancelled)
    }

    internal fun finishWith(result: NfcScanResult) {
        val intent = Intent().apply {
            putExtra(NfcScanner.EXTRA_RESULT, ResultEnvelope.encode(result))
        }
        // Only Cancelled maps to RESULT_CANCELED. A Failure also returns RESULT_OK, so callers
        // must decode the envelope to tell success from failure.
        setResult(if (result is NfcScanResult.Cancelled) RESULT_CANCELED else RESULT_OK, intent)
        finish()
    }

    // ------------------------------------------------------------------------
    // UI state machine
    // ------------------------------------------------------------------------

    private sealed interface ScreenState {
        data object Loading : ScreenState
        data object SelectDocument : ScreenState
        data class OcrCapture(val documentType: DocumentType) : ScreenState
        data class EnterMrz(val documentType: DocumentType) : ScreenState
        data class EnterCan(val documentType: DocumentType) : ScreenState
        data class AwaitingTag(val accessKey: NfcAccessKey, val documentType: DocumentType) : ScreenState

        /**
         * Set by [onTagDiscovered] while the chip read is in progress.
         */
        data object Reading : ScreenState

        /**
         * Rendered like [Reading]; a tag discovered in this state is read with
         * its [accessKey].
         */
        data class ActiveScan(val accessKey: NfcAccessKey, val documentType: DocumentType) : ScreenState
        data class Result(
            val title: String,
            val body: String,
            val result: NfcScanResult,
            val retryable: Boolean,
        ) : ScreenState {
            companion object {
                fun success(scan: NfcScanResult.Success) = Result(
                    title = "✓",
                    body = "${scan.identity.givenNames ?: ""} ${scan.identity.surname ?: ""}",
                    result = scan,
                    retryable = false,
                )
                fun failure(error: NfcScanError, detail: String?, retryable: Boolean) = Result(
                    title = "✗",
                    body = detail ?: error.name,
                    result = NfcScanResult.Failure(error, detail),
                    retryable = retryable,
                )
            }
        }
    }

    /**
     * Every document type starts at OCR capture; manual entry is reached only by switching or by
     * an OCR result with neither MRZ nor CAN.
     */
    private fun pickInitialEntryFor(doc: DocumentType): ScreenState = ScreenState.OcrCapture(doc)

    /**
     * The key type alone decides the document type for the NFC-only flow: BAC means passport, CAN
     * means ID card.
     */
    private fun inferDocType(key: NfcAccessKey): DocumentType = when (key) {
        is NfcAccessKey.Bac -> DocumentType.PASSPORT
        is NfcAccessKey.Can -> DocumentType.ID_CARD
    }

    /**
     * The metering names are literals, so renaming the flow classes does not change what is
     * reported.
     */
    internal fun flowName(flow: NfcScannerFlow): String = when (flow) {
        is NfcScannerFlow.NfcWithMrzFlow -> "NfcWithMrzFlow"
        is NfcScannerFlow.NfcOnlyFlow -> "NfcOnlyFlow"
    }

    /**
     * Crypto and CAN errors map to InvalidAccessKey, which retryable() treats as retryable, so the
     * user can re-enter the key. A removed card maps to NfcLost.
     */
    private fun mapPaceError(e: PaceError): NfcScanError = when (e) {
        PaceError.InvalidResponse -> NfcScanError.ChipReadFailed
        PaceError.CommunicationError -> NfcScanError.ChipReadFailed
        PaceError.CardRemoved -> NfcScanError.NfcLost
        is PaceError.CryptoError, PaceError.InvalidCan -> NfcScanError.InvalidAccessKey
        is PaceError.DataGroupNotRead -> NfcScanError.ChipReadFailed
    }

    /**
     * Only these errors end the flow without a retry. Every other NfcScanError, including ones
     * added later, defaults to retryable.
     */
    private fun retryable(error: NfcScanError): Boolean = when (error) {
        NfcScanError.LicenseInvalid,
        NfcScanError.QuotaExceeded,
        NfcScanError.NfcUnavailable,
        NfcScanError.AuthenticationFailed,
        NfcScanError.SodInvalid -> false
        else -> true
    }

    companion object {
        private const val TAG = "AlmezaNfc"
    }
}
