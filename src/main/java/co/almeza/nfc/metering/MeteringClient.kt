/*
 * Wraps each NFC scan in two calls to a metering backend: a bearer-authenticated authorize request
 * that returns a scan id, and a later complete request that reports the scan. Tokens come from the
 * token provider under a timeout. On an authentication failure, authorization is retried once with
 * a forced token refresh. In LENIENT mode, an unreachable server can still yield a local scan id
 * if the last successful authorization, saved in the token store, is within the offline window.
 * Failed completes are queued and re-sent in order at the start of the next completeScan call,
 * before the new payload is sent.
 */
package co.almeza.nfc.metering

import android.content.Context
import android.os.Build
import android.util.Log

import co.almeza.nfc.MeteringMode
import co.almeza.nfc.NfcScannerConfig
import co.almeza.nfc.model.NfcScanError

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Metering client for the NFC scan flow.
 *
 *  •  [authenticate] runs the host's JWT provider with a timeout.
 *  •  [authorizeScan] POSTs to `/backend/api/v1/nfc/scan/authorize` and
 *     returns a `scanId`.
 *  •  [completeScan] POSTs a [CompleteRequest] to `/scan/complete`. Failures
 *     are queued and retried before the next complete.
 *
 * Every collaborator is an injected dependency.
 */
internal class MeteringClient(
    context: Context,
    private val config: NfcScannerConfig,
    private val store: TokenStore = TokenStore(context),
    private val queue: CompletionQueue = CompletionQueue(context),
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build(),
    private val json: Json = Json {
        /**
         * Unknown response fields are ignored during decoding, and fields left at their default
         * values are still written into request bodies.
         */
        ignoreUnknownKeys = true
        encodeDefaults = true
    },
    private val now: () -> Long = { System.currentTimeMillis() },
    internal val tokenProvider: TokenProviding =
        CachingTokenProvider(
            hostProvider = config.jwtProvider,
            store = store,
            now = now,
        ),
) {
    private val baseUrl = config.baseURL.trimEnd('/')

    // MARK: - Token

    suspend fun authenticate(forceRefresh: Boolean = false): String = withContext(Dispatchers.IO) {
        try {
            // The timeout exception is caught first and mapped to JwtProviderTimeout; otherwise
            // the generic Exception branch would report it as AuthenticationFailed.
            withTimeout(config.jwtProviderTimeoutMs) {
                tokenProvider.currentToken(forceRefresh)
            }
        } catch (e: TimeoutCancellationException) {
            throw MeteringException(NfcScanError.JwtProviderTimeout, e)
        } catch (e: MeteringException) {
            // A MeteringException is rethrown unchanged so it keeps its error code instead of
            // being wrapped as AuthenticationFailed.
            throw e
        } catch (e: Exception) {
            throw MeteringException(NfcScanError.AuthenticationFailed, e)
        }
    }

    // MARK: - Authorize

    suspend fun authorizeScan(flowName: String): String = withContext(Dispatchers.IO) {
        try {
            performAuthorizeScan(flowName, forceRefreshToken = false)
        } catch (e: MeteringException) {
            // There is only one retry, with a forced refresh. Anything the second attempt throws
            // goes straight to the caller, including network errors that skip the lenient fallback
            // below.
            if (e.error == NfcScanError.AuthenticationFailed) {
                performAuthorizeScan(flowName, forceRefreshToken = true)
            } else if (config.meteringMode == MeteringMode.LENIENT && e.error == NfcScanError.MeteringNetworkUnreachable) {
                // In LENIENT mode a network failure falls back to a local id, but only while the
                // offline window is open.
                if (offlineWindowOpen()) localScanId() else throw e
            } else {
                throw e
            }
        }
    }

    private suspend fun performAuthorizeScan(
        flowName: String,
        forceRefreshToken: Boolean,
    ): String {
        // If this token fetch fails, it also surfaces as AuthenticationFailed, which triggers the
        // retry in authorizeScan.
        val token = authenticate(forceRefresh = forceRefreshToken)

        val reqBody = AuthorizeRequest(
            sdkVersion = "1.0.0",
            flow = flowName,
            deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
        )

        val bodyJson = json.encodeToString(AuthorizeRequest.serializer(), reqBody)
        val requestBody = bodyJson.toRequestBody(JSON_MEDIA)

        val req = Request.Builder()
            .url("$baseUrl$PATH_AUTHORIZE")
            .header("Authorization", "Bearer $token")
            .post(requestBody)
            .build()

        try {
            client.newCall(req).execute().use { resp ->
                when (resp.code) {
                    200 -> {
                        val text = resp.body?.string().orEmpty()
                        val parsed = json.decodeFromString(AuthorizeResponse.serializer(), text)
                        // A 200 status with allowed false is still treated as a quota refusal.
                        if (!parsed.allowed) throw MeteringException(NfcScanError.QuotaExceeded)
                        // This timestamp is what offlineWindowOpen measures against, so only
                        // successful server authorizations extend the offline window.
                        store.saveLastAuthorizedAt(now())
                        return parsed.scanId
                    }
                    401 -> {
                        // The cached token is cleared before throwing so the forced-refresh retry
                        // fetches a new one.
                        tokenProvider.clearCache()
                        throw MeteringException(NfcScanError.AuthenticationFailed)
                    }
                    402, 429 -> throw MeteringException(NfcScanError.QuotaExceeded)
                    410 -> throw MeteringException(NfcScanError.LicenseInvalid)
                    else -> throw MeteringException(NfcScanError.MeteringNetworkUnreachable)
                }
            }
        } catch (e: MeteringException) {
            // Errors mapped from status codes are rethrown here so the generic catch below cannot
            // relabel them. A body that fails to decode falls through to that generic catch
            // instead.
            throw e
        } catch (e: Exception) {
            // In LENIENT mode an open offline window returns a local id; otherwise both modes
            // throw the same error.
            if (config.meteringMode == MeteringMode.LENIENT) {
                if (offlineWindowOpen()) return localScanId()
                throw MeteringException(NfcScanError.MeteringNetworkUnreachable, e)
            }
            throw MeteringException(NfcScanError.MeteringNetworkUnreachable, e)
        }
    }

    // MARK: - Complete

    /**
     * Fire-and-forget semantics: any failure is enqueued for retry; the call
     * itself never throws to the caller.
     */
    suspend fun completeScan(payload: CompleteRequest) = withContext(Dispatchers.IO) {
        // First, drain any prior failed completes so the server gets every event.
        drainQueue()
        try {
            // A 401 response is retried inside sendComplete; any other failure is left to the
            // catch below.
            sendComplete(payload)
        } catch (e: Exception) {
            Log.w(TAG, "complete failed; queuing for retry: ${e.message}")
            // The queued payload is re-sent by drainQueue at the start of the next completeScan
            // call, before that call's own payload.
            queue.enqueue(payload)
        }
    }

    private suspend fun sendComplete(payload: CompleteRequest, forceRefreshToken: Boolean = false): Unit =
        withContext(Dispatchers.IO) {
            val token = authenticate(forceRefresh = forceRefreshToken)
            val bodyJson = json.encodeToString(CompleteRequest.serializer(), payload)
            val req = Request.Builder()
                .url("$baseUrl$PATH_COMPLETE")
                .header("Authorization", "Bearer $token")
                .post(bodyJson.toRequestBody(JSON_MEDIA))
                .build()

            // Only the status code is read; use closes the response.
            val code = client.newCall(req).execute().use { it.code }
            // The recursive call passes true, so a second 401 skips this branch and throws through
            // the range check.
            if (code == 401 && !forceRefreshToken) {
                tokenProvider.clearCache()
                sendComplete(payload, forceRefreshToken = true)
                return@withContext
            }
            // For example, 204 counts as success, while 302 or 500 throws and causes the payload
            // to be queued.
            if (code !in 200..299) {
                throw IllegalStateException("complete returned $code")
            }
        }

    /**
     * Re-sends queued completes in order, removing each one that succeeds.
     * Stops at the first failure and leaves the rest queued.
     */
    private suspend fun drainQueue() {
        for (event in queue.snapshot()) {
            try {
                sendComplete(event)
                // An event is removed by its scanId only after its send succeeds. The first
                // failure returns, so it and every later event stay queued in their order.
                queue.remove(event.scanId)
            } catch (e: Exception) {
                // keep in queue
                return
            }
        }
    }

    // MARK: - Helpers

    private suspend fun offlineWindowOpen(): Boolean {
        val last = store.loadLastAuthorizedAt()
        // A stored value of 0 means no authorization has been recorded, so there is no offline
        // window.
        if (last == 0L) return false
        // For example, with last=1000, now=61000 and a window of 60000, the elapsed 60000 is
        // within the limit, so the window is still open.
        return (now() - last) <= config.offlineWindowMs
    }

    // The "offline-" prefix marks ids made locally; the random UUID keeps each one distinct.
    private fun localScanId(): String = "offline-${UUID.randomUUID()}"

    companion object {
        private const val TAG = "AlmezaNfc.Metering"
        const val PATH_AUTHORIZE = "/backend/api/v1/nfc/scan/authorize"
        const val PATH_COMPLETE = "/backend/api/v1/nfc/scan/complete"
        private val JSON_MEDIA = "application/json".toMediaType()
    }
}
