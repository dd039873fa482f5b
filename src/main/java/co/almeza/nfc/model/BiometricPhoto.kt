package co.almeza.nfc.model

import kotlinx.serialization.Serializable

/** Biometric photo as base64 data with its MIME type. */
@Serializable
data class BiometricPhoto(
    val base64: String,
    val mimeType: String,
)
