package co.almeza.nfc.model

import kotlinx.serialization.Serializable

/** The raw data groups read from the chip, base64 encoded; DG2 and DG11 are null when not read. */
@Serializable
data class NfcDataGroups(
    val dg1: String,
    val dg2: String?,
    val sod: String,
    val dg11: String?,
)
