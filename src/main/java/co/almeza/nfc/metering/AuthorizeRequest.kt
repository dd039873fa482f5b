/*
 * Serializable authorize payload; platform defaults to "android" when callers omit it.
 */
package co.almeza.nfc.metering

import kotlinx.serialization.Serializable

@Serializable
internal data class AuthorizeRequest(
  val sdkVersion: String,
  val platform: String = "android",
  val flow: String,
  val deviceModel: String,
)
