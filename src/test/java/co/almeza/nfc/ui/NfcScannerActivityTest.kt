/*
 * Checks that NfcScannerActivity started with an empty intent, one carrying no config handle, sets
 * an Unknown failure whose message says the handle is missing, as decoded by NfcScannerContract.
 */
package co.almeza.nfc.ui

import android.content.Intent
import co.almeza.nfc.NfcScannerContract
import co.almeza.nfc.model.NfcScanError
import co.almeza.nfc.model.NfcScanResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NfcScannerActivityTest {

    @Test
    fun missingConfigHandleReturnsUnknownFailure() {
        // setup runs the activity up to resumed, so its result is already set when it is read.
        val activity = Robolectric.buildActivity(NfcScannerActivity::class.java, Intent()).setup().get()
        val shadow = shadowOf(activity)
        assertEquals(
            NfcScanResult.Failure(NfcScanError.Unknown, "Missing config handle"),
            NfcScannerContract().parseResult(shadow.resultCode, shadow.resultIntent),
        )
    }
}
