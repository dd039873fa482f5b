/*
 * Decoded completion reply; ok defaults to true when the field is absent.
 */
package co.almeza.nfc.metering

import kotlinx.serialization.Serializable

@Serializable
internal data class CompleteResponse(val ok: Boolean = true)
