/*
 * Decoding requires both allowed and scanId, since neither field has a default.
 */
package co.almeza.nfc.metering

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthorizeResponse(
  val allowed: Boolean,
  val scanId: String,
)
