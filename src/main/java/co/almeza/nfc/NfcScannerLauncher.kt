/*
 * Starts the NFC scanner activity, sending each requested flow together with the config fixed at
 * construction.
 */
package co.almeza.nfc

import androidx.activity.result.ActivityResultLauncher
import co.almeza.nfc.flow.NfcScannerFlow

/**
 * Only code in this module can construct it.
 */
class NfcScannerLauncher internal constructor(
    private val config: NfcScannerConfig,
    private val launcher: ActivityResultLauncher<NfcScannerContract.Input>,
) {
    fun launch(flow: NfcScannerFlow) {
        launcher.launch(NfcScannerContract.Input(config = config, flow = flow))
    }
}
