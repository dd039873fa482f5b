package co.almeza.nfc.model

import kotlinx.serialization.Serializable

/** The access protocol a chip was read with. */
@Serializable
enum class NfcProtocol { BAC, PACE }
