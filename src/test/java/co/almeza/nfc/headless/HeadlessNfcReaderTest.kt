/*
 * Robolectric tests that run HeadlessNfcReader and HeadlessNfcController against SimulatedChip
 * tags, which are presented through ShadowSimulatedIsoDep, with a local MeteringBackend behind
 * them. Each test gets a fresh backend that refuses scans until allowScans is called, and tearDown
 * closes it. Outcomes are checked both as NfcScanResult or ScanState values and through the
 * completion reports the backend recorded. The cases cover a passport read over BAC, an ID card
 * read over PACE, the streamed states, the controller's reader-mode lifecycle, wrong keys, altered
 * data, a lost link, unpaid use and reports that can be neither sent nor queued.
 */
package co.almeza.nfc.headless

import android.app.Activity
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import co.almeza.nfc.NfcScannerConfig
import co.almeza.nfc.flow.NfcAccessKey
import co.almeza.nfc.model.DocumentType
import co.almeza.nfc.model.NfcProtocol
import co.almeza.nfc.model.NfcScanError
import co.almeza.nfc.model.NfcScanResult
import co.almeza.nfc.stubs.MeteringBackend
import co.almeza.nfc.stubs.ShadowSimulatedIsoDep
import co.almeza.nfc.stubs.SimulatedChip
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class HeadlessNfcReaderTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val backend = MeteringBackend()
    /**
     * The provider returns the same fixed token on every call.
     */
    private val config = NfcScannerConfig(baseURL = backend.baseUrl, jwtProvider = { "header.e30.sig" })
    private val passport = SimulatedChip.passport()
    private val idCard = SimulatedChip.idCard()
    /**
     * The BAC key uses the passport identity's document number, date of birth and date of expiry;
     * the CAN key uses the ID card's CAN.
     */
    private val bac = SimulatedChip.PASSPORT_IDENTITY.let { NfcAccessKey.Bac(it.documentNumber, it.dateOfBirth, it.dateOfExpiry) }
    private val can = NfcAccessKey.Can(SimulatedChip.ID_CARD_CAN)

    @After
    fun tearDown() = backend.close()

    /**
     * Each call builds a new reader, but all readers share the application context, so anything
     * stored through it carries over between calls in one test.
     */
    private fun read(chip: SimulatedChip, key: NfcAccessKey, type: DocumentType) = runBlocking {
        HeadlessNfcReader(context, config).read(ShadowSimulatedIsoDep.tagOf(chip), key, type)
    }

    /**
     * If the result is a Success, the cast throws and the test fails before the reason is
     * compared.
     */
    private fun assertFailure(error: NfcScanError, result: NfcScanResult) =
        assertEquals(error, (result as NfcScanResult.Failure).reason)

    @Test
    fun readsPassportOverBac() {
        backend.allowScans()
        val result = read(passport, bac, DocumentType.PASSPORT) as NfcScanResult.Success

        assertEquals(NfcProtocol.BAC, result.protocol)
        with(result.identity) {
            assertEquals("12AB34567", documentNumber)
            assertEquals("MARTIN", surname)
            assertEquals("CLAIRE ANNE", givenNames)
            // Identity dates come back as day/month/four-digit year.
            assertEquals("15/01/1990", dateOfBirth)
            assertEquals("20/06/2031", dateOfExpiry)
            assertEquals("LYON", placeOfBirth)
        }
        assertEquals("image/jpeg", result.photo!!.mimeType)
        val jpeg = Base64.getDecoder().decode(result.photo!!.base64)
        // FF D8 is the JPEG start-of-image marker, so the photo decodes to JPEG data and not to
        // some other wrapper.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
        assertTrue(Base64.getDecoder().decode(result.dataGroups.dg1).contentEquals(passport.dg1))
        assertTrue(Base64.getDecoder().decode(result.dataGroups.sod).contentEquals(passport.sod))
        assertTrue(result.sodVerified)
        // Exactly one completion is expected, with durationMs immediately after the success
        // outcome in its JSON.
        assertTrue(backend.completions.single().contains("\"outcome\":\"success\",\"durationMs\""))
    }

    @Test
    fun readsIdCardOverPace() {
        backend.allowScans()
        val result = read(idCard, can, DocumentType.ID_CARD) as NfcScanResult.Success

        assertEquals(NfcProtocol.PACE, result.protocol)
        assertEquals("DUBOIS", result.identity.surname)
        assertEquals("850302123456", result.identity.personalNumber)
        assertEquals("image/jpeg", result.photo!!.mimeType)
        assertTrue(result.sodVerified)
        assertTrue(backend.completions.single().contains("\"protocol\":\"PACE\""))
        // The same card with AES-128 PACE, whose session keys derive with SHA-1.
        assertTrue(read(SimulatedChip.idCard(aes128 = true), can, DocumentType.ID_CARD) is NfcScanResult.Success)
    }

    @Test
    fun readAsFlowStreamsStatesUpToSuccess() = runBlocking {
        backend.allowScans()
        val states = HeadlessNfcReader(context, config)
            .readAsFlow(ShadowSimulatedIsoDep.tagOf(idCard), can, DocumentType.ID_CARD).toList()

        assertEquals(ScanState.Authorizing, states.first())
        val fractions = states.filterIsInstance<ScanState.Reading>().map { it.progress }
        // There must be more than three Reading states, never decreasing and ending at exactly 1f:
        // 0.1, 0.4, 0.4, 1.0 passes, but 0.5, 0.3 fails.
        assertTrue(fractions.size > 3 && fractions.zipWithNext().all { (a, b) -> a <= b } && fractions.last() == 1f)
        // Finalizing must come directly before the terminal Success.
        assertEquals(ScanState.Finalizing, states[states.size - 2])
        assertTrue(states.last() is ScanState.Success)
    }

    @Test
    fun aReportThatCanBeNeitherSentNorQueuedLeavesTheResultAlone() {
        backend.allowScans()
        read(passport, bac, DocumentType.PASSPORT) // opens the offline window
        backend.close()
        // A directory at the queue file's path makes any write of the queue fail.
        File(context.filesDir, "almeza-nfc-completion-queue.json").mkdirs() // storage refuses the queue

        // With the backend closed and the queue unwritable, the read must still succeed inside the
        // window the first read opened.
        assertTrue(read(passport, bac, DocumentType.PASSPORT) is NfcScanResult.Success)
        val reader = HeadlessNfcReader(context, config)
        val states = { key: NfcAccessKey -> runBlocking { reader.readAsFlow(ShadowSimulatedIsoDep.tagOf(idCard), key, DocumentType.ID_CARD).toList() } }
        assertTrue(states(can).last() is ScanState.Success)
        // A wrong CAN still ends the flow with InvalidAccessKey, not with a reporting error.
        assertEquals(NfcScanError.InvalidAccessKey, (states(NfcAccessKey.Can("654321")).last() as ScanState.Failure).error)
    }

    @Test
    fun controllerForwardsStatesOfATappedChipAndStops() {
        backend.allowScans()
        // Without the NFC feature flag, getDefaultAdapter would return no adapter.
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = NfcAdapter.getDefaultAdapter(activity)
        val states = mutableListOf<ScanState>()
        val controller = HeadlessNfcController(activity, config)

        controller.start(can, DocumentType.ID_CARD) { states += it }
        ShadowSimulatedIsoDep.tap(adapter, idCard)
        val deadline = System.currentTimeMillis() + 20_000
        // States arrive through the main looper, so it is idled in a loop until Success arrives or
        // 20 seconds pass.
        while (states.lastOrNull() !is ScanState.Success && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertEquals(ScanState.AwaitingTag, states.first())
        assertTrue(states.last() is ScanState.Success)

        controller.stop()
        // Stopping must take the adapter out of reader mode.
        assertFalse(shadowOf(adapter).isInReaderMode)
    }

    @Test
    fun controllerWithoutAdapterReportsNfcUnavailable() {
        // With no NFC hardware, the only state reported is a single Failure, with no AwaitingTag
        // before it.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val states = mutableListOf<ScanState>()
        HeadlessNfcController(activity, config).start(can, DocumentType.ID_CARD) { states += it }
        assertEquals(listOf<ScanState>(ScanState.Failure(NfcScanError.NfcUnavailable)), states)
    }

    @Test
    fun wrongKeysAreRefusedAndReportedAsFailures() {
        backend.allowScans()
        assertFailure(NfcScanError.InvalidAccessKey, read(idCard, NfcAccessKey.Can("654321"), DocumentType.ID_CARD))
        // A wrong CAN is refused as InvalidAccessKey, but a wrong BAC document number surfaces as
        // ChipReadFailed; the completions record both, in that order.
        assertFailure(NfcScanError.ChipReadFailed, read(passport, bac.copy(documentNumber = "99ZZ99999"), DocumentType.PASSPORT))
        assertEquals(
            listOf("InvalidAccessKey", "ChipReadFailed"),
            backend.completions.map { it.substringAfter("\"errorCode\":\"").substringBefore('"') },
        )
    }

    @Test
    fun tamperedDataGroupLostChipAndUnpaidScanFail() {
        // An unpaid backend fails the scan with QuotaExceeded and receives no completion report.
        assertFailure(NfcScanError.QuotaExceeded, read(passport, bac, DocumentType.PASSPORT))
        assertTrue(backend.completions.isEmpty())

        backend.allowScans()
        // With tamperDg set to 1, the read ends as ChipReadFailed.
        passport.tamperDg = 1
        assertFailure(NfcScanError.ChipReadFailed, read(passport, bac, DocumentType.PASSPORT))
        // When the chip stops answering after 10 APDUs, the read ends as NfcLost.
        idCard.failAfterApdus = 10
        assertFailure(NfcScanError.NfcLost, read(idCard, can, DocumentType.ID_CARD))
    }
}
