// Stand-in for the NFC link to a chip (a device): a Robolectric shadow of IsoDep that hands each
// APDU sent to a simulated chip's Tag to that SimulatedChip, and a way to make and tap such Tags.
package co.almeza.nfc.stubs

import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep

@Implements(IsoDep::class)
class ShadowSimulatedIsoDep : ShadowIsoDep() {
    private var chip: SimulatedChip? = null

    @Implementation
    override fun __constructor__(tag: Tag) {
        chip = chips[tag.id.toList()]
    }

    @Implementation
    override fun transceive(data: ByteArray): ByteArray = chip?.transceive(data) ?: super.transceive(data)

    companion object {
        private val chips = ConcurrentHashMap<List<Byte>, SimulatedChip>()
        private val ids = AtomicInteger()

        /** A Tag with IsoDep and NFC-A whose APDUs reach [chip]; the chip starts a new session. */
        fun tagOf(chip: SimulatedChip): Tag {
            chip.reset()
            val id = byteArrayOf(0x04, 0x53, 0x49, 0x4D) + ids.incrementAndGet().toByte()
            chips[id.toList()] = chip
            val nfcA = Bundle().apply {
                putShort("sak", 0x20)
                putByteArray("atqa", byteArrayOf(0x44, 0x00))
            }
            return Tag.createMockTag(id, intArrayOf(3 /* ISO_DEP */, 1 /* NFC_A */), arrayOf(Bundle(), nfcA), 0L)
        }

        /** Holds [chip] to the phone: the adapter's reader-mode callback gets its Tag. */
        fun tap(adapter: NfcAdapter, chip: SimulatedChip) = shadowOf(adapter).dispatchTagDiscovered(tagOf(chip))
    }
}
