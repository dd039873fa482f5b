/*
 * Holds a person's identity-document details as nullable strings in one serializable value, so it
 * can be encoded and decoded with kotlinx.serialization.
 */
package co.almeza.nfc.model

import kotlinx.serialization.Serializable

/**
 * The first nine fields have no default and must be supplied, even as null. By default, decoding
 * also requires them to be present. The last twelve default to null and may be left out.
 */
@Serializable
data class NfcIdentity(
    val documentCode: String?,
    val documentNumber: String?,
    val surname: String?,
    val givenNames: String?,
    val dateOfBirth: String?,
    val dateOfExpiry: String?,
    val nationality: String?,
    val issuingState: String?,
    val gender: String?,
    val fullName: String? = null,
    val personalNumber: String? = null,
    val placeOfBirth: String? = null,
    val address: String? = null,
    val telephone: String? = null,
    val profession: String? = null,
    val title: String? = null,
    val personalSummary: String? = null,
    val proofOfCitizenship: String? = null,
    val tdNumbers: String? = null,
    val custodyInfo: String? = null,
    val height: String? = null,
)
