/*
 * Models the outcome of an NFC document scan as a sealed type, so a when over it must handle
 * success with read data, failure with a reason, or cancellation.
 */
package co.almeza.nfc.model

import kotlinx.serialization.Serializable

sealed interface NfcScanResult {
    /**
     * Passed flags default to false, so read each with its Performed flag to tell a skipped check
     * from a failed one.
     */
    @Serializable data class Success(
        val documentType:DocumentType,
        val protocol:NfcProtocol,
        val identity:NfcIdentity,
        val photo:BiometricPhoto?,
        val dataGroups:NfcDataGroups,
        val sodVerified:Boolean,
        val caPerformed:Boolean=false,
        val caPassed:Boolean=false,
        val aaPerformed:Boolean=false,
        val aaPassed:Boolean=false,
        val readDurationMs:Long,
        val metadata:Map<String,String> = emptyMap()
    ):NfcScanResult
    data class Failure(val reason:NfcScanError,val underlyingError:String?=null):NfcScanResult
    data object Cancelled:NfcScanResult
}
