package co.almeza.nfc

/**
 * A high-level read step, with the overall progress fraction reached once the step
 * is completed.
 */
enum class NfcReadStep(val cumulativeFraction: Float) {
    /**
     * Fractions must rise in declaration order and end at Done's 1.0, the top of the NfcProgress
     * range.
     */
    AwaitingTag(0.00f),
    Connecting(0.05f),
    SecureChannel(0.30f),
    ReadingDg1(0.40f),
    ReadingDg2(0.85f),
    ReadingSod(0.95f),
    ReadingExtras(0.97f),
    Finalizing(0.99f),
    Done(1.0f)
}
