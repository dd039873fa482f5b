package co.almeza.nfc.metering

/** Supplies bearer tokens, optionally forcing a refresh, and can clear its cached token. */
public interface TokenProviding {
    /**
     * Suspending, so callers must be in a coroutine; true requests a refreshed token.
     */
    public suspend fun currentToken(forceRefresh: Boolean): String
    public suspend fun clearCache()
}
