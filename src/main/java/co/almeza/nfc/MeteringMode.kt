package co.almeza.nfc

/** Metering verification policy. */
enum class MeteringMode { STRICT, LENIENT }
