/*
 * Lists the supported document kinds, each serialized under its own constant name.
 */
package co.almeza.nfc.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class DocumentType {
    @SerialName("PASSPORT") PASSPORT,
    @SerialName("ID_CARD") ID_CARD,
}
