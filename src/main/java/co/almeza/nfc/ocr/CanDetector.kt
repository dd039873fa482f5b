package co.almeza.nfc.ocr

import kotlin.math.abs

/**
 * Detects the 6-digit Card Access Number printed on the face of the
 * document from OCR-recognised text lines.
 */
object CanDetector {
    data class Observation(val text: String, /** Vertical centre of the line in the OCR bitmap. */ val midY: Float)

    /**
     * Line-based entry: uses each line's position in the list as its
     * y-axis value.
     */
    fun detect(rawLines: List<String>): String? {
        /**
         * Index stands in for midY, so later lines outrank earlier ones.
         */
        val obs = rawLines.mapIndexed { index, line -> Observation(line, index.toFloat()) }
        return detectObservations(obs)
    }

    private val exactRegex = Regex("\\b(\\d{6})\\b")

    /**
     * Find the most plausible CAN among the observations: whitespace
     * tokens of at most 7 characters holding exactly 6 digits, plus the
     * first standalone 6-digit number of each line. Among several
     * candidates, picks the one with the highest midY, then the highest
     * value.
     */
    fun detectObservations(observations: List<Observation>): String? {
        // Pull out every 6-digit token in the recognised text, paired
        // with the midY of its line.
        val candidates = mutableListOf<Candidate>()
        for (obs in observations) {
            val tokens = obs.text.split(Regex("\\s+")).filter { it.isNotBlank() }
            for (token in tokens) {
                val digits = token.filter(Char::isDigit)
                // One non-digit may sit in the token, so "123-456" yields "123456", while
                // "12-34-56" (8 chars) is rejected.
                if (digits.length == 6 && token.length <= 7) {
                    candidates += Candidate(digits, obs.midY)
                }
            }
            // Also pick up the first exact 6-digit number of the line,
            // unless the same value was already found on this line.
            exactRegex.find(obs.text)?.groupValues?.getOrNull(1)?.let { exact ->
                if (candidates.none { it.value == exact && abs(it.midY - obs.midY) < 0.01f }) {
                    candidates += Candidate(exact, obs.midY)
                }
            }
        }
        // Largest midY wins. Ties go to the larger value, and since every value has six digits,
        // string order matches numeric order, so "654321" beats "123456". No candidates gives
        // null.
        return candidates.maxWithOrNull(compareBy<Candidate> { it.midY }.thenBy { it.value })?.value
    }

    private data class Candidate(val value: String, val midY: Float)
}
