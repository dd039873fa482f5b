// Stand-in for the metering (billing) backend: a small HTTP server on 127.0.0.1 serving
// /backend/api/v1/nfc/scan/authorize and /complete. It answers unpaid (402) unless a test's own
// call to allowScans() lets scans through, and it keeps every completion body it receives.
package co.almeza.nfc.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.atomic.AtomicInteger

class MeteringBackend : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ids = AtomicInteger()

    @Volatile private var allowed = false
    val authorizations: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val completions: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/backend/api/v1/nfc/scan/authorize") { exchange ->
            authorizations += exchange.requestHeaders.getFirst("Authorization").orEmpty()
            exchange.requestBody.readBytes()
            if (allowed) {
                exchange.reply(200, """{"allowed":true,"scanId":"scan-${ids.incrementAndGet()}"}""")
            } else {
                exchange.reply(402, """{"allowed":false}""")
            }
        }
        server.createContext("/backend/api/v1/nfc/scan/complete") { exchange ->
            completions += String(exchange.requestBody.readBytes(), Charsets.UTF_8)
            exchange.reply(200, """{"ok":true}""")
        }
        server.start()
    }

    /** Only a test's own call lets scans through; the backend starts unpaid. */
    fun allowScans() {
        allowed = true
    }

    override fun close() = server.stop(0)

    private fun HttpExchange.reply(code: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(code, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
