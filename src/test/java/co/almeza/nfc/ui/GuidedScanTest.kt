/*
 * Drives NfcScannerActivity end to end under Robolectric. Each test starts it through
 * NfcScannerContract, steps through its Compose screens by their visible text, taps a
 * SimulatedChip to a shadowed adapter in reader mode and decodes the result back through the
 * contract. A local MeteringBackend answers authorize and complete. Tests that call allowScans get
 * through, and the rest end as QuotaExceeded. The chip read and the metering calls run off the
 * main thread, so waitFor keeps pumping the looper and the Compose clock until the awaited state
 * holds.
 */
package co.almeza.nfc.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import co.almeza.nfc.NfcScannerConfig
import co.almeza.nfc.NfcScannerContract
import co.almeza.nfc.NfcScannerTheme
import co.almeza.nfc.model.DocumentType
import co.almeza.nfc.rememberNfcScannerLauncher
import co.almeza.nfc.flow.NfcAccessKey
import co.almeza.nfc.flow.NfcScannerFlow
import co.almeza.nfc.model.NfcProtocol
import co.almeza.nfc.model.NfcScanError
import co.almeza.nfc.model.NfcScanResult
import co.almeza.nfc.stubs.MeteringBackend
import co.almeza.nfc.stubs.ShadowSimulatedIsoDep
import co.almeza.nfc.stubs.SimulatedChip
import co.almeza.nfc.stubs.StandInCamera
import co.almeza.nfc.stubs.StandInDocument
import java.io.ByteArrayInputStream
import org.jmrtd.lds.icao.DG1File
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.util.Locale
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class GuidedScanTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val backend = MeteringBackend()
    /**
     * Every launch uses this backend's URL, and the provider returns the same fixed token each
     * time; each authorize call stores its Authorization header in backend.authorizations.
     */
    private val config = NfcScannerConfig(baseURL = backend.baseUrl, jwtProvider = { "header.e30.sig" })
    /**
     * Its document number and dates serve both as the BAC key and as the values typed into the
     * manual MRZ form.
     */
    private val passport = SimulatedChip.PASSPORT_IDENTITY
    /**
     * Set by start, so after a second launch in one test, result and denyCamera act on the newest
     * activity.
     */
    private lateinit var activity: NfcScannerActivity

    @After
    fun tearDown() = backend.close()

    /**
     * Robolectric drops the main looper's queue between tests. A dispatch that Compose's UI
     * dispatcher had queued then leaves it marked as pending for good, and state written outside
     * composition is never applied: clear the marks and dispatch once, so queued work runs.
     */
    @Before
    fun releaseComposeUiDispatcher() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            // Both flags are private, so they are cleared by reflection; if either field is
            // renamed, getDeclaredField throws and every test fails in setup.
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
        dispatcher.dispatch(EmptyCoroutineContext, Runnable {})
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun adapter(): NfcAdapter {
        // The adapter lookup depends on the package manager reporting FEATURE_NFC, so the feature
        // is declared first; reader mode and tag dispatch are then checked and driven through the
        // adapter's shadow.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        return NfcAdapter.getDefaultAdapter(context).also { shadowOf(it).setEnabled(true) }
    }

    private fun launch(flow: NfcScannerFlow, config: NfcScannerConfig = this.config) =
        start(NfcScannerContract().createIntent(context, NfcScannerContract.Input(config, flow)))

    private fun start(intent: Intent) {
        // setup takes the activity through create, start and resume, so its first screen is
        // composed before the test goes on.
        activity = Robolectric.buildActivity(NfcScannerActivity::class.java, intent).setup().get()
    }

    /** Runs the main looper and compose frames until [condition] holds; the chip read and metering run on other threads. */
    private fun waitFor(condition: () -> Boolean) {
        // After 20 seconds, check throws IllegalStateException, so the test fails instead of
        // hanging.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Each pass runs posted main-thread work, advances Compose by one frame so that state
            // written by background threads is recomposed, and sleeps briefly to let those threads
            // progress.
            shadowOf(Looper.getMainLooper()).idle()
            compose.mainClock.advanceTimeByFrame()
            Thread.sleep(10)
        }
    }

    private fun result(): NfcScanResult {
        // Waits for isFinishing, so the shadow's result code and intent are read after the
        // activity has ended its flow and not while a screen is still up.
        waitFor { activity.isFinishing }
        val shadow = shadowOf(activity as Activity)
        return NfcScannerContract().parseResult(shadow.resultCode, shadow.resultIntent)
    }

    private fun clickText(text: String) = compose.onNodeWithText(text).performClick()

    /**
     * Counts matching nodes instead of using onNodeWithText, which would fail at once while the
     * text is not yet shown and so could not be polled.
     */
    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun denyCamera() {
        val shadow = shadowOf(activity as Activity)
        // Robolectric records the permission request instead of showing a dialog; once the request
        // appears, the test answers it by hand.
        waitFor { shadow.lastRequestedPermission != null }
        val request = shadow.lastRequestedPermission
        // The deprecated callback is called directly with the recorded request code and a single
        // PERMISSION_DENIED, the path the activity takes when the camera is refused.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    }

    private fun startAndTap(adapter: NfcAdapter, chip: SimulatedChip) {
        // Start scan is pressed only after the authorize call has arrived; reader mode must be on
        // by then, since tap delivers the Tag through the adapter's reader-mode callback.
        waitFor { backend.authorizations.isNotEmpty() }
        clickText("Start scan")
        assertTrue(shadowOf(adapter).isInReaderMode)
        ShadowSimulatedIsoDep.tap(adapter, chip)
    }

    @Test
    fun nfcOnlyFlowReadsPassportWithBacKey() {
        backend.allowScans()
        val adapter = adapter()
        launch(NfcScannerFlow.NfcOnlyFlow(NfcAccessKey.Bac(passport.documentNumber, passport.dateOfBirth, passport.dateOfExpiry)))
        compose.onNodeWithText("For passports, the chip is usually in the top-right corner of the cover.").assertExists()

        startAndTap(adapter, SimulatedChip.passport())
        val result = result() as NfcScanResult.Success
        waitForText("Reading the chip…")
        assertEquals("MARTIN", result.identity.surname)
        assertEquals(NfcProtocol.BAC, result.protocol)
        waitFor { backend.completions.isNotEmpty() }
        // single also proves that exactly one completion was reported for the scan.
        assertTrue(backend.completions.single().contains("\"outcome\":\"success\""))
    }

    @Test
    fun nfcOnlyFlowReadsIdCardWithCanOverPace() {
        backend.allowScans()
        val adapter = adapter()
        launch(NfcScannerFlow.NfcOnlyFlow(NfcAccessKey.Can(SimulatedChip.ID_CARD_CAN)))
        compose.onNodeWithText("For ID cards, the chip is in the centre of the card.").assertExists()
        startAndTap(adapter, SimulatedChip.idCard())
        assertEquals(NfcProtocol.PACE, (result() as NfcScanResult.Success).protocol)
    }

    @Test
    fun deniedCameraLeadsToMrzEntryForAPassport() {
        backend.allowScans()
        val adapter = adapter()
        launch(NfcScannerFlow.NfcWithMrzFlow())
        clickText("Passport")
        // Picking Passport makes the activity ask for the camera; denying it opens the manual MRZ
        // form.
        denyCamera()

        compose.onNodeWithText("Document number").performTextInput(passport.documentNumber)
        compose.onNodeWithText("Date of birth (YYMMDD)").performTextInput(passport.dateOfBirth)
        clickText("Continue")
        // After the document number and birth date, the form asks for the expiry date on a further
        // step before the scan can start.
        compose.onNodeWithText("Start scan").assertDoesNotExist()
        compose.onNodeWithText("Date of expiry (YYMMDD)").performTextInput(passport.dateOfExpiry)
        clickText("Continue")

        startAndTap(adapter, SimulatedChip.passport())
        assertEquals("MARTIN", (result() as NfcScanResult.Success).identity.surname)
    }

    @Test
    fun singleAllowedIdCardSkipsSelectionAndTakesTheCanByHand() {
        backend.allowScans()
        val adapter = adapter()
        launch(NfcScannerFlow.NfcWithMrzFlow(), config.copy(allowedDocuments = setOf(DocumentType.ID_CARD)))
        // With ID_CARD as the only allowed document, the type selection screen is never shown.
        compose.onNodeWithText("Choose document type").assertDoesNotExist()
        denyCamera()

        // The ID card path asks only for the CAN, so the sole editable field is found by its
        // set-text action.
        compose.onNode(hasSetTextAction()).performTextInput(SimulatedChip.ID_CARD_CAN)
        clickText("Continue")
        startAndTap(adapter, SimulatedChip.idCard())
        assertEquals("DUBOIS", (result() as NfcScanResult.Success).identity.surname)
    }

    /**
     * 654321 is not ID_CARD_CAN (123456), so PACE fails; the helper waits until the failed scan is
     * reported and the error screen with Try again is shown.
     */
    private fun wrongCanResult(adapter: NfcAdapter) {
        backend.allowScans()
        launch(NfcScannerFlow.NfcOnlyFlow(NfcAccessKey.Can("654321")))
        startAndTap(adapter, SimulatedChip.idCard())
        waitFor { backend.completions.isNotEmpty() }
        waitForText("Try again")
    }

    @Test
    fun wrongCanRetryGoesBackToTheStartWithReaderModeOff() {
        val adapter = adapter()
        wrongCanResult(adapter)
        clickText("Try again")
        compose.onNodeWithText("Start scan").assertExists()
        // Retrying returns to the start screen with reader mode turned off.
        assertFalse(shadowOf(adapter).isInReaderMode)
    }

    @Test
    fun wrongCanCompletesWithInvalidAccessKey() {
        wrongCanResult(adapter())
        // Continue on the error screen ends the flow with the wrong-key failure instead of
        // retrying.
        clickText("Continue")
        assertEquals(NfcScanError.InvalidAccessKey, (result() as NfcScanResult.Failure).reason)
    }

    @Test
    fun cancelReturnsCancelledAndReportsIt() {
        backend.allowScans()
        adapter()
        launch(NfcScannerFlow.NfcOnlyFlow(NfcAccessKey.Can(SimulatedChip.ID_CARD_CAN)))
        waitFor { backend.authorizations.isNotEmpty() }
        clickText("Cancel")
        assertEquals(NfcScanResult.Cancelled, result())
        waitFor { backend.completions.isNotEmpty() }
        assertTrue(backend.completions.single().contains("\"outcome\":\"cancelled\""))
    }

    @Test
    fun refusedScansFinishWithTypedFailures() {
        // allowScans is never called here, so every authorize call gets 402.
        val flow = NfcScannerFlow.NfcOnlyFlow(NfcAccessKey.Can(SimulatedChip.ID_CARD_CAN))
        val adapter = adapter()
        launch(flow)
        assertEquals(NfcScanResult.Failure(NfcScanError.QuotaExceeded, "QuotaExceeded"), result())

        shadowOf(adapter).setEnabled(false)
        // The backend still refuses, yet NFC turned off gives NfcDisabled, and missing hardware
        // below gives NfcUnavailable, so the adapter state takes precedence over the quota
        // refusal.
        launch(flow)
        assertEquals(NfcScanError.NfcDisabled, (result() as NfcScanResult.Failure).reason)

        ShadowNfcAdapter.setNfcHardwareExists(false)
        launch(flow)
        assertEquals(NfcScanError.NfcUnavailable, (result() as NfcScanResult.Failure).reason)
    }

    @Test
    fun composeLauncherStartsTheScannerAndDeliversItsTypedResult() {
        adapter()
        var delivered: NfcScanResult? = null
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        host.setContent {
            val launcher = rememberNfcScannerLauncher(config) { delivered = it }
            LaunchedEffect(Unit) { launcher.launch(NfcScannerFlow.NfcOnlyFlow(NfcAccessKey.Can("123456"))) }
        }
        // Robolectric records the started intent instead of launching the scanner, so the test
        // starts it by hand, waits for its result and feeds that result back with receiveResult.
        waitFor { shadowOf(host).peekNextStartedActivityForResult() != null }
        val started = shadowOf(host).nextStartedActivityForResult

        start(started.intent)
        result()
        val shadow = shadowOf(activity as Activity)
        shadowOf(host).receiveResult(started.intent, shadow.resultCode, shadow.resultIntent)
        // The launcher callback receives the same typed result that parseResult gives,
        // QuotaExceeded here because scans are not allowed.
        assertEquals(NfcScanResult.Failure(NfcScanError.QuotaExceeded, "QuotaExceeded"), delivered)
    }

    @Test
    fun frenchTextsOverridesAndThemeReachTheScreens() {
        adapter()
        val theme = NfcScannerTheme(primaryColor = Color(0xFF123456), surfaceColor = Color(0xFFABCDEF))
        // Only action_start_scan is overridden; all other text comes from the French locale.
        val french = config.copy(locale = Locale.FRENCH, textOverrides = mapOf("action_start_scan" to "Lancer"), theme = theme)
        launch(NfcScannerFlow.NfcOnlyFlow(NfcAccessKey.Can("123456")), french)
        compose.onNodeWithText("Prêt à scanner").assertExists()
        compose.onNodeWithText("Lancer").assertExists()
        compose.onNodeWithText("Démarrer le scan").assertDoesNotExist()

        var colors = listOf<Color>()
        // The theme composable is hosted on its own, so the color scheme it provides can be read
        // back and compared with the configured colors.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            co.almeza.nfc.ui.theme.NfcScannerTheme(theme, forceLight = true) {
                colors = listOf(MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.surface)
            }
        }
        waitFor { colors.isNotEmpty() }
        assertEquals(listOf(theme.primaryColor, theme.surfaceColor), colors)
    }

    private fun grantCamera() {
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.CAMERA)
        // StandInCamera.analyzer is shared across tests; clearing it makes cameraShows wait for
        // the analyzer of the activity just launched.
        StandInCamera.analyzer = null
    }

    private fun cameraShows(document: StandInDocument) {
        waitFor { StandInCamera.analyzer != null }
        // Three identical frames are shown; the Start scan screen then signals that the OCR result
        // was taken.
        StandInCamera.show(document, frames = 3)
        waitForText("Start scan")
    }

    @Test
    fun ocrOfThePrintedMrzGivesTheBacKeyForThePassportRead() {
        backend.allowScans()
        val adapter = adapter()
        val chip = SimulatedChip.passport()
        // The printed MRZ lines are the chip's own DG1, so the key read from them opens BAC on
        // this chip.
        val mrz = DG1File(ByteArrayInputStream(chip.dg1)).mrzInfo.toString().trim().lines()
        grantCamera()
        launch(NfcScannerFlow.NfcWithMrzFlow(), config.copy(allowedDocuments = setOf(DocumentType.PASSPORT)))
        cameraShows(StandInDocument(listOf("PASSPORT", "MARTIN", "CLAIRE ANNE") + mrz))

        startAndTap(adapter, chip)
        assertEquals("12AB34567", (result() as NfcScanResult.Success).identity.documentNumber)
    }

    @Test
    fun ocrOfThePrintedCanGivesTheCanKeyForTheIdCardRead() {
        backend.allowScans()
        val adapter = adapter()
        grantCamera()
        launch(NfcScannerFlow.NfcWithMrzFlow())
        clickText("ID Card")
        cameraShows(StandInDocument(listOf("CARTE NATIONALE D'IDENTITE", "DUBOIS", "THOMAS PIERRE", SimulatedChip.ID_CARD_CAN)))

        startAndTap(adapter, SimulatedChip.idCard())
        assertEquals(NfcProtocol.PACE, (result() as NfcScanResult.Success).protocol)
    }
}
