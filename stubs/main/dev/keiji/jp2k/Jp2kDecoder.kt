// Stand-in for dev.keiji.jp2k.Jp2kDecoder (jp2k-decoder-android), which no Maven registry serves.
// Only the members EmrtdReader calls; the JPEG 2000 decoding itself is handed on to
// com.github.jai-imageio:jai-imageio-jpeg2000.
package dev.keiji.jp2k

import android.content.Context
import android.graphics.Bitmap
import com.github.jaiimageio.jpeg2000.impl.J2KImageReaderSpi
import java.io.ByteArrayInputStream
import java.io.Closeable
import javax.imageio.stream.MemoryCacheImageInputStream

class Jp2kDecoder : Closeable {
    fun init(context: Context) = Unit

    /** Decodes a JP2 file or a raw J2K codestream into an ARGB_8888 bitmap. */
    fun decodeImage(bytes: ByteArray): Bitmap {
        val reader = J2KImageReaderSpi().createReaderInstance()
        try {
            reader.input = MemoryCacheImageInputStream(ByteArrayInputStream(bytes))
            val image = reader.read(0)
            val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
            return Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888)
        } finally {
            reader.dispose()
        }
    }

    override fun close() = Unit
}
