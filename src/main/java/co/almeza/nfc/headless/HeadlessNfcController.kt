package co.almeza.nfc.headless

import android.app.Activity
import android.nfc.NfcAdapter
import android.nfc.Tag
import co.almeza.nfc.NfcScannerConfig
import co.almeza.nfc.flow.NfcAccessKey
import co.almeza.nfc.model.DocumentType
import co.almeza.nfc.model.NfcScanError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * Helper that drives an NFC document read inside an Activity and reports
 * progress as [ScanState] values through a callback.
 *
 * Use it when you want the SDK to handle the reader-mode lifecycle but want to
 * render the UI yourself, keyed off the [ScanState] callbacks.
 *
 * Lifecycle:
 *   1. Construct with the Activity and a coroutine scope.
 *   2. Call [start] when entering the scan screen.
 *   3. Call [stop] when leaving the screen.
 */
class HeadlessNfcController(
    private val activity: Activity,
    config: NfcScannerConfig,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.Main),
) {
    private val reader = HeadlessNfcReader(activity.applicationContext, config)

    /**
     * Null when the device has no NFC hardware; start then reports NfcUnavailable and stop skips
     * disabling reader mode.
     */
    private val nfcAdapter = NfcAdapter.getDefaultAdapter(activity)

    /**
     * Arguments of the latest start call; tags discovered before any start or after stop are ignored.
     */
    private var pending: Triple<NfcAccessKey, DocumentType, (ScanState) -> Unit>? = null
    private var readJob: Job? = null

    fun start(
        accessKey: NfcAccessKey,
        documentType: DocumentType,
        onState: (ScanState) -> Unit,
    ) {
        val adapter = nfcAdapter
        if (adapter == null) {
            onState(ScanState.Failure(NfcScanError.NfcUnavailable))
            return
        }
        pending = Triple(accessKey, documentType, onState)
        onState(ScanState.AwaitingTag)
        // Only NFC-A and NFC-B tags are polled, and SKIP_NDEF_CHECK stops the platform from
        // probing for NDEF before the tag is handed over.
        adapter.enableReaderMode(
            activity,
            { tag -> onTagDiscovered(tag) },
            NfcAdapter.FLAG_READER_NFC_A or
                NfcAdapter.FLAG_READER_NFC_B or
                NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            null,
        )
    }

    // Synchronized with onTagDiscovered, which reader mode calls on a binder thread; clearing
    // pending keeps a tag that arrives during stop from starting a read after it.
    @Synchronized
    fun stop() {
        pending = null
        readJob?.cancel()
        readJob = null
        nfcAdapter?.disableReaderMode(activity)
    }

    @Synchronized
    private fun onTagDiscovered(tag: Tag) {
        val (accessKey, documentType, onState) = pending ?: return
        // A second tap cancels the read in progress, so only one flow reports states at a time.
        readJob?.cancel()
        readJob = reader.readAsFlow(tag, accessKey, documentType)
            .onEach { state -> onState(state) }
            .launchIn(scope)
    }
}
