package co.almeza.nfc.metering

import co.almeza.nfc.JwtProvider
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Serves the JWT kept in [store] while it is fresh, and otherwise asks the host's provider and
 * stores the new token with the expiry of its `exp` claim.
 */
internal class CachingTokenProvider(
    private val hostProvider: JwtProvider,
    private val store: TokenStore,
    private val now: () -> Long,
) : TokenProviding {

    override suspend fun currentToken(forceRefresh: Boolean): String {
        if (!forceRefresh) {
            store.loadToken()?.takeIf { it.isFresh(now()) }?.let { return it.token }
        }
        val token = hostProvider.provideJwt() ?: throw IllegalStateException("JwtProvider returned no token")
        store.saveToken(token, expiresAtMillis(token))
        return token
    }

    override suspend fun clearCache() = store.clearToken()

    /** The `exp` claim in milliseconds; a token without one reads as already expired. */
    private fun expiresAtMillis(jwt: String): Long = runCatching {
        val payload = String(Base64.getUrlDecoder().decode(jwt.split('.')[1]), Charsets.UTF_8)
        Json.parseToJsonElement(payload).jsonObject["exp"]!!.jsonPrimitive.longOrNull!! * 1000
    }.getOrDefault(0L)
}
