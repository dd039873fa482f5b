/*
 * Fresh only beyond 60s before expiry: expiry 100_000, now 40_000 → stale.
 */
package co.almeza.nfc.metering

internal data class TokenSnapshot(val token: String, val expiresAtMillis: Long) {
    fun isFresh(nowMs: Long = System.currentTimeMillis(), skewMs: Long = 60_000): Boolean = expiresAtMillis - skewMs > nowMs
}
