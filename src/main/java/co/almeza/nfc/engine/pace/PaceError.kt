/*
 * Defines a sealed exception hierarchy for PACE failures, where each subtype fixes its own message
 * so callers can match exhaustively on the failure kind.
 */
package co.almeza.nfc.engine.pace

sealed class PaceError(message: String) : Exception(message) {
    data object InvalidCan : PaceError("Invalid CAN format")
    data class CryptoError(val detail: String) : PaceError("Cryptographic error: $detail")
    data object CommunicationError : PaceError("Communication error with card")
    data object InvalidResponse : PaceError("Invalid response from card")
    data object CardRemoved : PaceError("Card was removed during operation")
    /**
     * The message embeds dgNumber after the "DG" prefix, so a dgNumber of 11 reads "Failed to read
     * data group DG11".
     */
    data class DataGroupNotRead(val dgNumber: Int) : PaceError("Failed to read data group DG$dgNumber")
}
