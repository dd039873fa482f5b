/*
 * Turns a scanner config and flow into an activity launch, and connects that launch to Compose.
 * buildIntent must store the pair in ConfigCarrier before the intent is sent.
 * rememberNfcScannerLauncher pairs a result launcher built on NfcScannerContract with the config.
 */
package co.almeza.nfc

import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import co.almeza.nfc.flow.NfcScannerFlow
import co.almeza.nfc.internal.ConfigCarrier
import co.almeza.nfc.model.NfcScanResult
import co.almeza.nfc.ui.NfcScannerActivity
import java.util.UUID

/**
 * Builds the intent that starts [NfcScannerActivity]. The config and flow are kept in
 * [ConfigCarrier] under a random handle, and only the handle travels in the intent.
 */
object NfcScanner {

    const val EXTRA_CONFIG_HANDLE = "co.almeza.nfc.EXTRA_CONFIG_HANDLE"
    const val EXTRA_RESULT = "co.almeza.nfc.EXTRA_RESULT"

    internal fun buildIntent(context: Context, config: NfcScannerConfig, flow: NfcScannerFlow): Intent {
        // A fresh UUID on each call keeps repeated launches from sharing one stored entry.
        val handle = UUID.randomUUID().toString()
        ConfigCarrier.put(handle, config, flow)
        return Intent(context, NfcScannerActivity::class.java)
            .putExtra(EXTRA_CONFIG_HANDLE, handle)
    }
}

@Composable
fun rememberNfcScannerLauncher(
    config: NfcScannerConfig,
    onResult: (NfcScanResult) -> Unit,
): NfcScannerLauncher {
    val activityLauncher =
        rememberLauncherForActivityResult(
            contract = NfcScannerContract(),
            onResult = onResult,
        )
    // Rebuilt only when config or the launcher changes. Data-class equality lets an equal config
    // reuse the existing instance.
    return remember(config, activityLauncher) {
        NfcScannerLauncher(config, activityLauncher)
    }
}
