/*
 * Turns an NfcScanResult into JSON text and back. encode maps the result to an envelope through of
 * and then serializes it, and decode parses the envelope and switches on its type string to
 * rebuild the result.
 */
package co.almeza.nfc.internal

import co.almeza.nfc.model.NfcScanError
import co.almeza.nfc.model.NfcScanResult
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Serializable envelope for a scan result. A failure is carried as its error
 * code name and message, and the typed error is rebuilt on decode; an unknown
 * code falls back to NfcScanError.Unknown.
 */
@Serializable
internal data class ResultEnvelope(
    val type: String,             // "success" | "cancelled" | "failure"
    val success: NfcScanResult.Success? = null,
    val errorCode: String? = null,
    val errorMessage: String? = null,
) {
    companion object {
        private val json = Json {
            // Lets decode accept payloads that carry fields this class does not declare, instead
            // of throwing.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }

        fun encode(result: NfcScanResult): String = json.encodeToString(of(result))

        fun decode(payload: String): NfcScanResult {
            // Malformed JSON or a missing type key throws here, and the exception goes up to the
            // caller.
            val env = json.decodeFromString<ResultEnvelope>(payload)
            // A "success" with no success body becomes Failure(Unknown), a null errorCode makes
            // the !! throw inside runCatching and so also yields Unknown, and any other type
            // string decodes as Cancelled.
            return when (env.type) {
                "success" -> env.success ?: NfcScanResult.Failure(NfcScanError.Unknown)
                "failure" -> NfcScanResult.Failure(
                    runCatching { NfcScanError.valueOf(env.errorCode!!) }
                        .getOrDefault(NfcScanError.Unknown),
                    env.errorMessage,
                )
                else -> NfcScanResult.Cancelled
            }
        }

        /**
         * These type strings must match the ones decode switches on, or a round trip turns the
         * result into Cancelled.
         */
        private fun of(result: NfcScanResult): ResultEnvelope = when (result) {
            is NfcScanResult.Success ->
                ResultEnvelope(type = "success", success = result)
            is NfcScanResult.Failure ->
                ResultEnvelope(type = "failure", errorCode = result.reason.name, errorMessage = result.underlyingError)
            NfcScanResult.Cancelled ->
                ResultEnvelope(type = "cancelled")
        }
    }
}
