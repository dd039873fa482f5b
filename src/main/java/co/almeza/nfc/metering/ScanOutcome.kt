/*
 * Scan result kinds, serialized as lowercase strings such as "success".
 */
package co.almeza.nfc.metering

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal enum class ScanOutcome {
    @SerialName("success") SUCCESS,
    @SerialName("failure") FAILURE,
    @SerialName("cancelled") CANCELLED,
}
