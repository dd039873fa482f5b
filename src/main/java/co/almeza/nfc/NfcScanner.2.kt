package co.almeza.nfc

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import co.almeza.nfc.model.NfcScanResult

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
    // Keyed on both, so a changed config yields a new wrapper rather than launching with the stale
    // one.
    return remember(config, activityLauncher) {
        NfcScannerLauncher(config, activityLauncher)
    }
}
