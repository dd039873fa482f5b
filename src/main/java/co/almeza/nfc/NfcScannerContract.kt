package co.almeza.nfc

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import co.almeza.nfc.flow.NfcScannerFlow
import co.almeza.nfc.internal.ResultEnvelope
import co.almeza.nfc.model.NfcScanError
import co.almeza.nfc.model.NfcScanResult

/**
 * [ActivityResultContract] for integrators that prefer the `ActivityResult` API.
 *
 * The [Input] carries the [NfcScannerConfig] and the [NfcScannerFlow] to run; the
 * result is decoded from the encoded payload returned by the scanner activity.
 */
class NfcScannerContract : ActivityResultContract<NfcScannerContract.Input, NfcScanResult>() {

    data class Input(val config: NfcScannerConfig, val flow: NfcScannerFlow)

    override fun createIntent(context: Context, input: Input): Intent =
        NfcScanner.buildIntent(context, input.config, input.flow)

    override fun parseResult(resultCode: Int, intent: Intent?): NfcScanResult {
        /**
         * Cancelled wins even if the returned intent carries a payload.
         */
        if (resultCode == Activity.RESULT_CANCELED) return NfcScanResult.Cancelled
        /**
         * Any other code without an intent or an encoded result becomes Failure(Unknown) instead
         * of throwing.
         */
        val encoded = intent?.getStringExtra(NfcScanner.EXTRA_RESULT)
            ?: return NfcScanResult.Failure(NfcScanError.Unknown)
        /**
         * Every non-cancel code, including RESULT_OK, leaves success or failure to the decoded
         * envelope.
         */
        return ResultEnvelope.decode(encoded)
    }
}
