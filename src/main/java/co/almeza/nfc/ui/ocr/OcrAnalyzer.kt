/*
 * Runs ML Kit text recognition on CameraX frames and reports a passport MRZ or an ID-card CAN once
 * the same value has been read on three recognized frames in a row. For passports, analyze crops
 * and rotates the frame in buildMrzInputImage, then buildMrzCandidates expands the recognized
 * lines into many joined string variants for MrzParser. For ID cards, the whole frame is
 * recognized, and line text with vertical centers goes to CanDetector. Both paths feed
 * updateStability, which shares lastCandidate, stableFrames and delivered with nextStability and
 * sends progress for each recognized frame. Recognition listeners run on callbackExecutor. Each
 * early return closes the frame, and otherwise the complete listener closes it once recognition
 * finishes.
 */
package co.almeza.nfc.ui.ocr

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.util.Log

import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import co.almeza.nfc.model.DocumentType
import co.almeza.nfc.ocr.CanDetector
import co.almeza.nfc.ocr.MrzParser
import co.almeza.nfc.ocr.OcrCapture

import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognizer

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

import kotlin.math.min

private const val TAG = "AlmezaOcr"
/**
 * This is how many consecutive recognized frames must yield the identical candidate before
 * delivery. Readings A, A, A deliver on the third frame, while A, B, B, B deliver on the fourth,
 * because the switch to B restarts the count at 1.
 */
private const val REQUIRED_STABLE_FRAMES = 3

/**
 * The documentType value picks the crop-and-MRZ path or the full-frame CAN path. Because the
 * listeners run on callbackExecutor, updateStability, onProgress and onDetected all run there too.
 */
@Suppress("DEPRECATION")
internal class OcrAnalyzer(
    private val documentType: DocumentType,
    private val callbackExecutor: Executor,
    private val onDetected: (OcrCapture) -> Unit,
    private val onProgress: (OcrProgress) -> Unit,
    private val recognizer: TextRecognizer
) : ImageAnalysis.Analyzer {

    /**
     * These hold the current streak. A recognized frame with no usable value resets them to null
     * and 0.
     */
    private var lastCandidate: String? = null
    private var stableFrames: Int = 0
    /**
     * This is set in updateStability just before onDetected runs. From then on, analyze closes
     * incoming frames unprocessed and pending callbacks return early.
     */
    private var delivered: Boolean = false
    /**
     * This counts frames that got past the released/delivered check. Its value becomes frameId,
     * which drives the log throttling below.
     */
    private var analyzedFrames: Int = 0

    // Once released, incoming frames are closed right away and pending
    // recognition results are ignored.
    @Volatile private var released: Boolean = false
    /**
     * This only sets the flag. Frames already in recognition still finish and get closed, but
     * their results are ignored.
     */
    fun release() { released = true }

    @OptIn(ExperimentalGetImage::class)
    override fun analyze(imageProxy: ImageProxy) {
        // Bail early if we've been released or already delivered. Closing the
        // frame returns the buffer to CameraX.
        if (released || delivered) {
            imageProxy.close()
            return
        }
        // The counter advances before the null-image check, so a skipped frame still uses up an
        // id.
        analyzedFrames++

        val frameId = analyzedFrames
        if (frameId == 1) {
            Log.i(
                TAG,
                "analyzer started type=$documentType frameSize=${imageProxy.width}x${imageProxy.height} " +
                    "rot=${imageProxy.imageInfo.rotationDegrees}"
            )
        }

        val mediaImage = imageProxy.image
        if (mediaImage == null) {
            Log.w(TAG, "frame=$frameId imageProxy.image is null, skipping")
            imageProxy.close()
            return
        }

        val rotationDegrees = imageProxy.imageInfo.rotationDegrees
        val t0 = System.nanoTime()
        // The passport path returns null when bitmap conversion or cropping fails. The ID-card
        // path passes the full image and leaves the rotation to ML Kit.
        val input = when (documentType) {
            DocumentType.PASSPORT -> buildMrzInputImage(imageProxy, rotationDegrees, frameId)
            DocumentType.ID_CARD -> InputImage.fromMediaImage(mediaImage, rotationDegrees)
        }
        val prepMs = (System.nanoTime() - t0) / 1_000_000

        if (input == null) {
            Log.w(TAG, "frame=$frameId InputImage build returned null, skipping")
            imageProxy.close()
            return
        }

        val t1 = System.nanoTime()
        val recognitionTask = try {
            recognizer.process(input)
        } catch (rejected: RejectedExecutionException) {
            // Analyzer was released between our check and this call. Recycle
            // the frame and bail out.
            Log.w(TAG, "frame=$frameId recognizer.process rejected (analyzer released)")
            imageProxy.close()
            return
        }
        // The complete listener fires after either success or failure, so the frame stays open
        // until recognition is done and is closed exactly there.
        try {
            recognitionTask
                .addOnSuccessListener(callbackExecutor) { result ->
                    val recogMs = (System.nanoTime() - t1) / 1_000_000
                    // Recheck on the recognition callback thread — by now we may
                    // have been released or already delivered a result.
                    if (released || delivered) return@addOnSuccessListener
                    val lines = result.textBlocks.flatMap { it.lines }.map { it.text }
                    // Detail logs are limited to frames 1 to 3 and every tenth frame after that.
                    if (frameId % 10 == 0 || frameId <= 3) {
                        Log.d(
                            TAG,
                            "frame=$frameId type=$documentType prepMs=$prepMs recogMs=$recogMs " +
                                "blocks=${result.textBlocks.size} lines=${lines.size}"
                        )
                    }

                    when (documentType) {
                        DocumentType.PASSPORT -> {
                            val parseStart = System.nanoTime()
                            // Every candidate variant is handed to MrzParser. A null result means
                            // no variant passed its checks.
                            val candidates = buildMrzCandidates(result)
                            val mrz = MrzParser.parse(candidates)
                            val parseMs = (System.nanoTime() - parseStart) / 1_000_000
                            if (frameId % 10 == 0 || frameId <= 3) {
                                if (candidates.isEmpty()) {
                                    Log.d(TAG, "frame=$frameId no MRZ candidates produced parseMs=$parseMs")
                                } else {
                                    Log.d(TAG, "frame=$frameId mrzCandidates=${candidates.size} parseMs=$parseMs")
                                    candidates.take(8).forEachIndexed { idx, cand ->
                                        Log.d(TAG, "frame=$frameId MRZ raw[$idx] len=${cand.length}")
                                    }
                                }
                            }
                            if (mrz != null) {
                                // nextStability predicts the count updateStability is about to
                                // reach without changing any state, so it serves only for this
                                // log.
                                Log.i(TAG, "frame=$frameId MRZ candidate detected stability=${nextStability(mrz.documentNumber)}")
                            } else if (frameId % 20 == 0 && candidates.isNotEmpty()) {
                                Log.d(TAG, "frame=$frameId MRZ parse failed (${candidates.size} candidates, none matched regex+checksum)")
                            }
                            // The streak is keyed on the document number alone, while the payload
                            // carries the MRZ parsed from the current frame, the one that
                            // completes the streak.
                            updateStability(
                                candidate = mrz?.documentNumber,
                                payload = mrz?.let { OcrCapture(rawText = lines, mrz = it) },
                                anyTextVisible = lines.isNotEmpty(),
                                mrzCandidatePresent = mrz != null
                            )
                        }

                        DocumentType.ID_CARD -> {
                            // Lines without a bounding box are left out of CAN detection, but they
                            // still appear in rawText.
                            val observations = result.textBlocks
                                .flatMap { it.lines }
                                .mapNotNull { line ->
                                    line.boundingBox?.let { box ->
                                        CanDetector.Observation(
                                            text = line.text,
                                            midY = box.exactCenterY()
                                        )
                                    }
                                }
                            val can = CanDetector.detectObservations(observations)
                            if (can != null) {
                                Log.d(TAG, "frame=$frameId CAN candidate detected, stability=${nextStability(can)}")
                            } else if (frameId % 20 == 0) {
                                Log.d(TAG, "frame=$frameId CAN not detected on current frame batch")
                            }
                            // For ID cards, the mrzCandidatePresent flag carries whether a CAN was
                            // found on this frame.
                            updateStability(
                                candidate = can,
                                payload = can?.let { OcrCapture(rawText = lines, can = it) },
                                anyTextVisible = lines.isNotEmpty(),
                                mrzCandidatePresent = can != null
                            )
                        }
                    }
                }
                .addOnFailureListener(callbackExecutor) { error ->
                    Log.e(TAG, "frame=$frameId text recognition failed for $documentType", error)
                }
                .addOnCompleteListener(callbackExecutor) {
                    imageProxy.close()
                }
        } catch (rejected: RejectedExecutionException) {
            // Same race: released between process() and listener attach.
            // Close the frame so CameraX gets its buffer back.
            Log.w(TAG, "frame=$frameId listener attach rejected (analyzer released mid-frame)")
            imageProxy.close()
        }
    }

    /**
     * This advances or resets the streak for one recognized frame, reports progress, and delivers
     * the payload once the streak reaches REQUIRED_STABLE_FRAMES.
     */
    private fun updateStability(
        candidate: String?,
        payload: OcrCapture?,
        anyTextVisible: Boolean,
        mrzCandidatePresent: Boolean
    ) {
        // Any frame without a value breaks the streak, so three matching reads must come from
        // consecutive recognized frames.
        if (candidate == null || payload == null) {
            stableFrames = 0
            lastCandidate = null
            onProgress(
                OcrProgress(
                    textVisible = anyTextVisible,
                    mrzCandidateSeen = false,
                    stableFrames = 0,
                    targetStableFrames = REQUIRED_STABLE_FRAMES
                )
            )
            return
        }

        if (candidate == lastCandidate) {
            stableFrames += 1
        } else {
            lastCandidate = candidate
            stableFrames = 1
        }

        onProgress(
            OcrProgress(
                textVisible = anyTextVisible,
                mrzCandidateSeen = mrzCandidatePresent,
                stableFrames = stableFrames,
                targetStableFrames = REQUIRED_STABLE_FRAMES
            )
        )

        // The !delivered check keeps a callback that slips in after delivery from calling
        // onDetected again.
        if (stableFrames >= REQUIRED_STABLE_FRAMES && !delivered) {
            delivered = true
            if (documentType == DocumentType.ID_CARD) {
                Log.d(TAG, "CAN retained after $stableFrames stable frames")
            }
            Log.d(TAG, "OCR payload delivered for $documentType after $stableFrames stable frames")
            onDetected(payload)
        }
    }

    /**
     * Example: with lastCandidate "X" and stableFrames 2, candidate "X" gives 3 and "Y" gives 1.
     */
    private fun nextStability(candidate: String?): Int =
        if (candidate == lastCandidate) stableFrames + 1 else 1

    /**
     * Build a set of MRZ candidate strings from an ML Kit Text result.
     *
     * Approach:
     *  - Every raw `line.text`
     *  - Concatenation of all `line.element.text`
     *  - Rows (grouping lines with similar centers) flattened left→right
     *  - Pairs of lines on the same row concatenated left→right
     *
     * The parser (MrzParser) will then keep only candidates that survive
     * mrz-specific sanitization and regex/checksum validation.
     */
    private fun buildMrzCandidates(result: Text): List<String> {
        // LinkedHashSet drops duplicate variants and keeps the order they were first added, so a
        // line whose joined elements equal its text appears only once.
        val out = LinkedHashSet<String>()
        val allLines = result.textBlocks.flatMap { it.lines }

        // Joining the elements with no separator removes the spaces ML Kit puts between words. An
        // empty join is not added.
        fun addVariants(line: Text.Line) {
            out += line.text
            line.elements
                .joinToString(separator = "") { it.text }
                .takeIf { it.isNotEmpty() }
                ?.let(out::add)
        }

        allLines.forEach(::addVariants)

        // Lines without a bounding box join only the per-line variants, not the row or pair
        // stages.
        val lineBounds = allLines.mapNotNull { line ->
            line.boundingBox?.let { line to it }
        }

        // Lines are sorted by center Y, and each one joins the first row whose first line's center
        // lies within 0.65 times the taller height. Example: a reference center of 100 with height
        // 40 takes a line centered at 120 with height 30, since 20 is less than 26, but a line
        // centered at 130 starts a new row.
        val rows = mutableListOf<MutableList<Pair<Text.Line, Rect>>>()
        lineBounds
            .sortedBy { (_, box) -> box.exactCenterY() }
            .forEach { entry ->
                val (_, box) = entry
                val row = rows.firstOrNull { existing ->
                    val ref = existing.first().second
                    kotlin.math.abs(ref.exactCenterY() - box.exactCenterY()) <
                        maxOf(ref.height(), box.height()) * 0.65f
                }
                if (row == null) rows += mutableListOf(entry) else row += entry
            }

        // Each row is joined left to right in two forms: the raw line texts, and the element texts
        // with spaces removed.
        rows.forEach { row ->
            val flat = row.sortedBy { (_, box) -> box.left }.map { it.first }
            out += flat.joinToString(separator = "") { it.text }
            out += flat.joinToString(separator = "") { line ->
                line.elements.joinToString(separator = "") { it.text }
            }
        }

        // Every ordered pair of distinct lines is tested, so the work grows with the square of the
        // line count. The vertical threshold here is 0.50, tighter than the row grouping.
        lineBounds.indices.forEach { i ->
            val (left, leftBox) = lineBounds[i]
            lineBounds.indices.forEach { j ->
                if (i == j) return@forEach
                val (right, rightBox) = lineBounds[j]
                val verticallyClose = kotlin.math.abs(leftBox.exactCenterY() - rightBox.exactCenterY()) <
                    maxOf(leftBox.height(), rightBox.height()) * 0.50f
                // This allows overlap up to 20% of the left box's width. Example: a left box with
                // right edge 520 and width 200 accepts a right box starting at 480 or later.
                val roughlyLeftRight = leftBox.right <= rightBox.left + leftBox.width() * 0.20f
                if (verticallyClose && roughlyLeftRight) {
                    out += left.text + right.text
                    out += left.elements.joinToString("") { it.text } +
                        right.elements.joinToString("") { it.text }
                }
            }
        }

        return out.toList()
    }

    /**
     * Passport MRZ sits in the lower part of the biodata page. Crop the band
     * between 32% and 82% of the upright frame height to reduce text noise,
     * and rotate it upright.
     */
    private fun buildMrzInputImage(
        imageProxy: ImageProxy,
        rotationDegrees: Int,
        frameId: Int
    ): InputImage? {
        val rawBitmapResult = runCatching { imageProxy.toBitmap() }
        rawBitmapResult.exceptionOrNull()?.let { err ->
            Log.w(TAG, "frame=$frameId toBitmap failed", err)
        }
        val rawBitmap = rawBitmapResult.getOrNull() ?: return null

        // For a quarter turn the raw width becomes the upright height. Example: raw 1280x720 at 90
        // degrees gives 1280, cropStart 409.6 and cropHeight 640.
        val isQuarterTurn = rotationDegrees == 90 || rotationDegrees == 270
        val uprightHeight = if (isQuarterTurn) rawBitmap.width else rawBitmap.height
        val cropTopRatio = 0.32
        val cropBottomRatio = 0.82
        val cropStart = uprightHeight * cropTopRatio
        // With these ratios, the band height of 0.5 times the height is always smaller than the
        // remainder of 0.68 times the height, so the crop ends at 82%.
        val cropHeight = min(
            uprightHeight * (cropBottomRatio - cropTopRatio),
            uprightHeight - cropStart
        )

        // At 90 degrees, the upright top corresponds to the raw left edge. At 270 it corresponds
        // to the raw right edge, so the crop is measured back from the right: for raw width 1280,
        // x = 1280 - 409.6 - 640, which is about 230. At 180 the crop is measured up from the
        // bottom.
        val (x, y, w, h) = when (rotationDegrees) {
            90 -> listOf(cropStart.toInt(), 0, cropHeight.toInt(), rawBitmap.height)
            270 -> listOf((rawBitmap.width - cropStart - cropHeight).toInt(), 0, cropHeight.toInt(), rawBitmap.height)
            180 -> listOf(0, (rawBitmap.height - cropStart - cropHeight).toInt(), rawBitmap.width, cropHeight.toInt())
            else -> listOf(0, cropStart.toInt(), rawBitmap.width, cropHeight.toInt())
        }

        // Clamping keeps the source rectangle inside the bitmap with at least one pixel on each
        // side, so createBitmap gets valid bounds.
        val sx = x.coerceIn(0, rawBitmap.width - 1)
        val sy = y.coerceIn(0, rawBitmap.height - 1)
        val sw = min(w, rawBitmap.width - sx).coerceAtLeast(1)
        val sh = min(h, rawBitmap.height - sy).coerceAtLeast(1)

        // The rotation is applied inside createBitmap, so cropping and uprighting happen in a
        // single copy.
        val mediaRotateMatrix = if (rotationDegrees != 0) {
            Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        } else {
            null
        }

        val rawW = rawBitmap.width
        val rawH = rawBitmap.height
        val croppedResult = runCatching {
            Bitmap.createBitmap(rawBitmap, sx, sy, sw, sh, mediaRotateMatrix, true)
        }
        croppedResult.exceptionOrNull()?.let { err ->
            Log.w(
                TAG,
                "frame=$frameId createBitmap failed src=($sx,$sy,$sw,$sh) raw=${rawW}x${rawH}",
                err
            )
        }
        // On failure, the raw bitmap is recycled before returning, because nothing else holds it.
        val cropped = croppedResult.getOrNull() ?: run {
            rawBitmap.recycle()
            return null
        }

        // createBitmap can return the source bitmap itself, and recycling it in that case would
        // destroy the image about to be recognized.
        if (cropped != rawBitmap) {
            rawBitmap.recycle()
        }

        // Crop sizes are logged on the first frame and every sixtieth frame after that.
        if (frameId == 1 || frameId % 60 == 0) {
            Log.d(TAG, "frame=$frameId crop=${cropped.width}x${cropped.height} from raw=${rawW}x${rawH} rot=$rotationDegrees")
        }

        // We already rotated bitmap to upright orientation above.
        return InputImage.fromBitmap(cropped, 0)
    }
}
