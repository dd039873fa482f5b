/*
 * Adapts an Android IsoDep NFC connection to the SCUBA CardService interface so that card protocol
 * code can exchange APDUs with the tag. open connects only when the tag is not already connected,
 * then marks the session started. transmit sends the raw command bytes, wraps the reply and
 * notifies listeners. Connection state is always read from the tag itself rather than kept here.
 */
package co.almeza.nfc.engine

import android.nfc.tech.IsoDep
import net.sf.scuba.smartcards.APDUEvent
import net.sf.scuba.smartcards.CardService
import net.sf.scuba.smartcards.CardServiceException
import net.sf.scuba.smartcards.CommandAPDU
import net.sf.scuba.smartcards.ResponseAPDU

class IsoDepCardService(private val isoDep: IsoDep) : CardService() {
    /**
     * Pre-incremented for each event, so the first exchange is numbered 1. The count is not reset
     * by close.
     */
    private var apduCount: Int = 0

    override fun open() {
        if (!isOpen()) {
            isoDep.connect()
        }
        state = SESSION_STARTED_STATE
    }

    override fun close() {
        // A failure while disconnecting is swallowed, so the state still becomes stopped.
        runCatching {
            if (isOpen()) {
                isoDep.close()
            }
        }
        state = SESSION_STOPPED_STATE
    }

    /**
     * Any exception while querying the tag counts as not connected.
     */
    override fun isOpen(): Boolean = runCatching { isoDep.isConnected }.getOrDefault(false)

    override fun transmit(commandAPDU: CommandAPDU): ResponseAPDU {
        try {
            val response = ResponseAPDU(isoDep.transceive(commandAPDU.bytes))
            notifyExchangedAPDU(
                APDUEvent(this, "IsoDep", ++apduCount, commandAPDU, response),
            )
            return response
        } catch (exception: Exception) {
            throw CardServiceException(exception.message, exception)
        }
    }

    override fun getATR(): ByteArray = isoDep.historicalBytes ?: isoDep.hiLayerResponse ?: ByteArray(0)

    override fun isConnectionLost(exception: Exception?): Boolean = exception != null && !isOpen()

    override fun isExtendedAPDULengthSupported(): Boolean = isoDep.isExtendedLengthApduSupported
}
