/*
 * Builds a scanner config from the intent's base URL extra and a locally made JWT, turns the
 * simulated passport's identity into a BAC access key, and starts an NFC-only scan from Compose,
 * printing whatever result comes back. makeJwt runs each time the config's jwtProvider lambda is
 * called.
 */
package co.almeza.nfc.example

import android.os.Bundle
import android.util.Base64
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import co.almeza.nfc.NfcScannerConfig
import co.almeza.nfc.flow.NfcAccessKey
import co.almeza.nfc.flow.NfcScannerFlow
import co.almeza.nfc.rememberNfcScannerLauncher
import co.almeza.nfc.stubs.SimulatedChip

/** An app's part: configure the scanner, launch it for the stand-in passport, print what comes back. */
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = NfcScannerConfig(
            baseURL = intent.getStringExtra(EXTRA_BASE_URL)!!,
            jwtProvider = { makeJwt() },
        )
        val passport = SimulatedChip.PASSPORT_IDENTITY
        val key = NfcAccessKey.Bac(passport.documentNumber, passport.dateOfBirth, passport.dateOfExpiry)
        setContent {
            val scanner = rememberNfcScannerLauncher(config) { result -> println("Scan result: $result") }
            // Keyed on Unit, the effect runs once when the content enters composition, so
            // recomposition does not launch the scan again.
            LaunchedEffect(Unit) { scanner.launch(NfcScannerFlow.NfcOnlyFlow(key)) }
        }
    }

    private fun makeJwt(): String {
        fun part(json: String) = Base64.encodeToString(json.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        // exp is in seconds, one hour ahead; at 1_700_000_000_000 ms it is 1_700_003_600.
        val exp = System.currentTimeMillis() / 1000 + 3600
        return part("""{"alg":"none"}""") + "." + part("""{"sub":"example-app","exp":$exp}""") + "."
    }

    companion object {
        const val EXTRA_BASE_URL = "baseUrl"
    }
}
