package co.almeza.nfc.metering

import kotlinx.serialization.Serializable

/** Request body reporting the outcome of a finished scan. */
@Serializable
internal data class CompleteRequest(
    val scanId: String,
    val outcome: ScanOutcome,
    val durationMs: Long,
    val protocol: String? = null,
    val sodVerified: Boolean? = null,
    val errorCode: String? = null,
    val sdkVersion: String,
    val platform: String = "android",
)
