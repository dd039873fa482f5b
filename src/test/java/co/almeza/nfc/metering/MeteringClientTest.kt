/*
 * Robolectric tests for MeteringClient against MeteringBackend and small throwaway HTTP servers.
 * config builds an NfcScannerConfig whose jwtProvider counts its calls and returns a token whose
 * exp is an hour ahead, so tests can tell when a stored token was reused. Injected now clocks move
 * time forward to test token staleness and the offline window. closedPort gives an address with no
 * listener for the unreachable cases, and assertFails expects a MeteringException carrying a given
 * error.
 */
package co.almeza.nfc.metering

import androidx.test.core.app.ApplicationProvider
import co.almeza.nfc.MeteringMode
import co.almeza.nfc.NfcScannerConfig
import co.almeza.nfc.model.NfcScanError
import co.almeza.nfc.stubs.MeteringBackend
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeteringClientTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val backend = MeteringBackend()
    private var jwtCalls = 0
    /**
     * exp is in seconds, one hour after the test starts.
     */
    private val jwt = jwt(expSeconds = System.currentTimeMillis() / 1000 + 3600)

    @After
    fun tearDown() = backend.close()

    /**
     * LENIENT is the default, so tests that check strict behaviour must ask for it explicitly.
     */
    private fun config(baseUrl: String = backend.baseUrl, mode: MeteringMode = MeteringMode.LENIENT) =
        NfcScannerConfig(baseURL = baseUrl, jwtProvider = { jwtCalls++; jwt }, meteringMode = mode)

    private fun complete(scanId: String, outcome: ScanOutcome = ScanOutcome.SUCCESS) =
        CompleteRequest(scanId = scanId, outcome = outcome, durationMs = 5, sdkVersion = "1.0.0")

    /**
     * The AssertionError thrown by fail is not a MeteringException, so it escapes the catch and
     * fails the test when nothing is thrown.
     */
    private suspend fun assertFails(error: NfcScanError, block: suspend () -> Unit) {
        try {
            block()
            fail("expected $error")
        } catch (e: MeteringException) {
            assertEquals(error, e.error)
        }
    }

    @Test
    fun authorizesWithBearerJwtAndReportsCompletion() = runBlocking {
        backend.allowScans()
        val client = MeteringClient(context, config())
        // Clearing the stored token makes the first authorization call the provider.
        client.tokenProvider.clearCache()

        val scanId = client.authorizeScan("NfcOnlyFlow")
        client.completeScan(complete(scanId))

        assertTrue(scanId.startsWith("scan-"))
        // Exactly one request is made, carrying the token as a Bearer header.
        assertEquals(listOf("Bearer $jwt"), backend.authorizations)
        assertTrue(backend.completions.single().contains("\"scanId\":\"$scanId\",\"outcome\":\"success\""))
    }

    @Test
    fun unpaidBackendGivesQuotaExceededEvenWithinTheOfflineWindow() = runBlocking {
        backend.allowScans()
        MeteringClient(context, config()).authorizeScan("NfcOnlyFlow")
        val unpaid = MeteringBackend()
        // This second backend never got allowScans; a refusal it actually answers is
        // QuotaExceeded, even though a recent success opened the offline window.
        assertFails(NfcScanError.QuotaExceeded) { MeteringClient(context, config(unpaid.baseUrl)).authorizeScan("x") }
        unpaid.close()
    }

    @Test
    fun storedTokenIsReusedWhileFreshAndRefreshedOnceStale() = runBlocking {
        backend.allowScans()
        val client = MeteringClient(context, config())
        client.tokenProvider.clearCache()
        client.authorizeScan("a")
        client.authorizeScan("b")
        // The second authorization reuses the stored token, so the provider ran once.
        assertEquals(1, jwtCalls)

        // A clock one hour ahead reaches the token's exp, so the token is treated as stale and the
        // provider is called again.
        val later = MeteringClient(context, config(), now = { System.currentTimeMillis() + 3_600_000 })
        later.authorizeScan("c")
        assertEquals(2, jwtCalls)
    }

    @Test
    fun slowJwtProviderTimesOut() = runBlocking {
        // A 100 ms limit against a 5 s delay guarantees the timeout.
        val slow = config(mode = MeteringMode.STRICT).copy(jwtProviderTimeoutMs = 100, jwtProvider = { delay(5_000); jwt })
        assertFails(NfcScanError.JwtProviderTimeout) { MeteringClient(context, slow).authenticate(forceRefresh = true) }
    }

    @Test
    fun statusCodesMapToErrorsAnd401RetriesOnceWithAFreshToken() = runBlocking {
        // Codes are served in order: 401 and then 200 for the retry of a, 402 for b, 429 for c and
        // 410 for d.
        val server = statusServer(401, 200, 402, 429, 410)
        val client = MeteringClient(context, config("http://127.0.0.1:${server.address.port}", MeteringMode.STRICT))
        client.tokenProvider.clearCache()
        // The server's body names the scan "retried", and that body is read only on the 200
        // answer.
        assertEquals("retried", client.authorizeScan("a"))
        assertEquals(2, jwtCalls)
        assertFails(NfcScanError.QuotaExceeded) { client.authorizeScan("b") }
        assertFails(NfcScanError.QuotaExceeded) { client.authorizeScan("c") }
        assertFails(NfcScanError.LicenseInvalid) { client.authorizeScan("d") }
        server.stop(0)
    }

    @Test
    fun unreachableBackendIsOfflineOnlyWithinTheWindowAndOnlyWhenLenient() = runBlocking {
        backend.allowScans()
        val t0 = 1_000_000_000L
        MeteringClient(context, config(), now = { t0 }).authorizeScan("a")
        val dead = "http://127.0.0.1:${closedPort()}"
        val window = config().offlineWindowMs

        // Halfway through the window, an unreachable backend yields a locally made ID starting
        // with offline-.
        val inWindow = MeteringClient(context, config(dead), now = { t0 + window / 2 }).authorizeScan("b")
        assertTrue(inWindow.startsWith("offline-"))
        // One millisecond past the window, the same failure is reported as unreachable.
        assertFails(NfcScanError.MeteringNetworkUnreachable) {
            MeteringClient(context, config(dead), now = { t0 + window + 1 }).authorizeScan("c")
        }
        assertFails(NfcScanError.MeteringNetworkUnreachable) {
            // STRICT mode never falls back to offline, even inside the window.
            MeteringClient(context, config(dead, MeteringMode.STRICT), now = { t0 + window / 2 }).authorizeScan("d")
        }
    }

    @Test
    fun failedCompletionIsQueuedAndResentInOrderBeforeTheNext() = runBlocking {
        val dead = "http://127.0.0.1:${closedPort()}"
        MeteringClient(context, config(dead)).completeScan(complete("first", ScanOutcome.FAILURE))
        MeteringClient(context, config(dead)).completeScan(complete("second", ScanOutcome.CANCELLED))
        // The two failed reports were queued, and this successful send flushes them first, so the
        // order is first, second, third.
        MeteringClient(context, config()).completeScan(complete("third"))

        assertEquals(listOf("first", "second", "third"), backend.completions.map { it.substringAfter("\"scanId\":\"").substringBefore('"') })
    }

    private fun statusServer(vararg codes: Int): HttpServer {
        val pending = codes.toMutableList()
        return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = """{"allowed":true,"scanId":"retried"}""".toByteArray()
                // Each request takes the next code, and a request beyond the list throws inside
                // the handler.
                exchange.sendResponseHeaders(pending.removeAt(0), body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    /**
     * The port is bound and then closed, so nothing listens on it during the test.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    private fun jwt(expSeconds: Long): String {
        val enc = Base64.getUrlEncoder().withoutPadding()
        // The three parts are encoded without padding and joined with dots; the third part is just
        // an encoded placeholder.
        return listOf("""{"alg":"none"}""", """{"sub":"app","exp":$expSeconds}""", "sig")
            .joinToString(".") { enc.encodeToString(it.toByteArray()) }
    }
}
