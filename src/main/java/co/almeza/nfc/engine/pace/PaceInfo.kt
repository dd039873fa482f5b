package co.almeza.nfc.engine.pace

data class PaceInfo(
    val protocolOid: String,
    val version: Int,
    val parameterId: Int?
) {
    /** Key size in bytes for this PACE configuration, chosen from the protocol OID suffix. */
    val keySize: Int get() = when {
        // Suffix ".4" gives 32 bytes, ".3" gives 24; every other OID gets 16.
        protocolOid.endsWith(".4") -> 32
        protocolOid.endsWith(".3") -> 24
        else -> 16
    }
}
