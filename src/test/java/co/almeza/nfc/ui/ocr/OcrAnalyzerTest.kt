/*
 * Feeds OcrAnalyzer frames of a simulated ID card through StandInCamera and records each
 * OcrProgress and each delivered OcrCapture. A CAN is delivered only on its third frame in a row,
 * and a different candidate, or a frame with none, restarts the count. An analyzer delivers at
 * most once and nothing after release.
 */
package co.almeza.nfc.ui.ocr

import co.almeza.nfc.model.DocumentType
import co.almeza.nfc.ocr.OcrCapture
import co.almeza.nfc.stubs.StandInCamera
import co.almeza.nfc.stubs.StandInDocument
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OcrAnalyzerTest {
    private val delivered = mutableListOf<OcrCapture>()
    private val progress = mutableListOf<OcrProgress>()

    /**
     * Runnable::run keeps analysis on the calling thread, so each show has run every callback
     * before the asserts; registering in StandInCamera makes the new analyzer the one that show
     * reaches.
     */
    private fun analyzer() = OcrAnalyzer(
        DocumentType.ID_CARD,
        Runnable::run,
        onDetected = { delivered += it },
        onProgress = { progress += it },
        recognizer = StandInCamera.recognizer(),
    ).also { StandInCamera.analyzer = Executor(Runnable::run) to it }

    /**
     * card(null) holds only the heading, so no CAN candidate is seen.
     */
    private fun card(can: String?) = StandInDocument(listOfNotNull("CARTE NATIONALE D'IDENTITE", can))

    @Test
    fun stableCountRestartsOnAChangedCandidateAndResetsWithoutOne() {
        analyzer()
        StandInCamera.show(card("111111"), frames = 2)
        StandInCamera.show(card("222222"), frames = 2)
        assertEquals(OcrProgress(textVisible = true, mrzCandidateSeen = true, stableFrames = 2), progress.last())

        StandInCamera.show(card(null))
        assertEquals(OcrProgress(textVisible = true, mrzCandidateSeen = false, stableFrames = 0), progress.last())
        StandInCamera.show(card("222222"), frames = 2)
        assertTrue(delivered.isEmpty())

        StandInCamera.show(card("222222"))
        assertEquals("222222", delivered.single().can)
    }

    @Test
    fun nothingIsDeliveredAfterTheFirstDeliveryOrAfterRelease() {
        analyzer()
        StandInCamera.show(card("333333"), frames = 5)
        assertEquals(1, delivered.size)

        analyzer().release()
        StandInCamera.show(card("444444"), frames = 3)
        assertEquals(1, delivered.size)
    }
}
