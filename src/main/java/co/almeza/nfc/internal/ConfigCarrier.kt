package co.almeza.nfc.internal

import co.almeza.nfc.NfcScannerConfig
import co.almeza.nfc.flow.NfcScannerFlow

/**
 * In-process handoff of a scanner config and flow, keyed by handle.
 * Each entry is removed when it is taken.
 */
internal object ConfigCarrier {

    @Volatile private var slots = mutableMapOf<String, Pair<NfcScannerConfig, NfcScannerFlow>>()

    @Synchronized
    fun put(handle: String, config: NfcScannerConfig, flow: NfcScannerFlow) {
        slots[handle] = config to flow
    }

    /**
     * Each pair can be taken only once; a repeat take, or an unknown handle, returns null.
     */
    @Synchronized
    fun take(handle: String): Pair<NfcScannerConfig, NfcScannerFlow>? = slots.remove(handle)
}
