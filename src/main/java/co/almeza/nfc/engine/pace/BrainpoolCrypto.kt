/*
 * Performs elliptic-curve operations on brainpoolP256r1 taken from Bouncy Castle: key pair
 * generation, point multiplication, the mapped generator s·G + H, and the x-coordinate of a shared
 * secret. Inputs are 32-byte scalars and 64- or 65-byte points. Outputs are 65-byte uncompressed
 * points or a 32-byte coordinate. Each result is checked against the point at infinity, and
 * failures surface as PaceError.CryptoError.
 */
package co.almeza.nfc.engine.pace

import java.math.BigInteger
import java.security.SecureRandom
import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.math.ec.ECPoint

internal object BrainpoolCrypto {
    /**
     * Throws during object initialization if the named curve cannot be found.
     */
    private val curveParameters =
        TeleTrusTNamedCurves.getByName("brainpoolP256r1")
            ?: throw IllegalStateException("brainpoolP256r1 parameters unavailable")

    private val domain = ECDomainParameters(
        curveParameters.curve,
        curveParameters.g,
        curveParameters.n,
        curveParameters.h,
        curveParameters.seed
    )

    private val random = SecureRandom()

    fun generateKeyPair(): Pair<ByteArray, ByteArray> {
        val privateKey = generatePrivateKey()
        // A null point makes scalarMultiply use the curve generator, so the public key is k·G.
        return privateKey to scalarMultiply(privateKey, null)
    }

    fun scalarMultiply(scalar: ByteArray, point: ByteArray?): ByteArray {
        val k = toScalar(scalar)
        val basePoint = point?.let(::decodePoint) ?: domain.g
        val result = basePoint.multiply(k).normalize()
        if (result.isInfinity) throw PaceError.CryptoError("Scalar multiplication returned point at infinity")
        return result.getEncoded(false)
    }

    fun mapGenerator(scalarS: ByteArray, pointH: ByteArray): ByteArray {
        val s = toScalar(scalarS)
        val h = decodePoint(pointH)
        // Adds H to s·G, giving a new base point that is returned as a 65-byte uncompressed
        // encoding.
        val mapped = domain.g.multiply(s).add(h).normalize()
        if (mapped.isInfinity) throw PaceError.CryptoError("Mapped generator is point at infinity")
        return mapped.getEncoded(false)
    }

    fun sharedSecret(privateKey: ByteArray, publicPoint: ByteArray): ByteArray {
        val secretPoint = decodePoint(publicPoint)
            .multiply(toScalar(privateKey))
            .normalize()
        if (secretPoint.isInfinity) throw PaceError.CryptoError("Shared secret is point at infinity")
        // Only the affine x-coordinate is kept, left-padded so that a short encoding still yields
        // exactly 32 bytes.
        return leftPad(secretPoint.affineXCoord.encoded, 32)
    }

    private fun generatePrivateKey(): ByteArray {
        // Redraws until the value lies in 1..n-1, so the key never reduces to zero in toScalar.
        while (true) {
            val bytes = ByteArray(32).also(random::nextBytes)
            val value = BigInteger(1, bytes)
            if (value > BigInteger.ZERO && value < domain.n) return leftPad(bytes, 32)
        }
    }

    // Accepts raw X||Y coordinates (64 bytes) or an uncompressed point with 0x04 prefix (65 bytes)
    private fun decodePoint(bytes: ByteArray): ECPoint = when (bytes.size) {
        64 -> domain.curve.decodePoint(byteArrayOf(0x04) + bytes)
        65 -> {
            if (bytes.first().toInt() != 0x04) {
                throw PaceError.CryptoError("Invalid EC point prefix")
            }
            domain.curve.decodePoint(bytes)
        }
        else -> throw PaceError.CryptoError("Invalid EC point size: ${bytes.size}")
    }

    private fun toScalar(bytes: ByteArray): BigInteger {
        if (bytes.size != 32) throw PaceError.CryptoError("Invalid scalar size: ${bytes.size}")
        // Reduces modulo n, so a 32-byte value at or above the order wraps around. Zero is
        // rejected because multiplying by it gives the point at infinity.
        val scalar = BigInteger(1, bytes).mod(domain.n)
        if (scalar == BigInteger.ZERO) throw PaceError.CryptoError("Scalar reduced to zero")
        return scalar
    }

    /**
     * Keeps the low-order bytes when the input is too long and prepends zeros when it is too
     * short; for example, 31 bytes become 32 with one leading 0x00.
     */
    private fun leftPad(bytes: ByteArray, size: Int): ByteArray = when {
        bytes.size == size -> bytes
        bytes.size > size -> bytes.copyOfRange(bytes.size - size, bytes.size)
        else -> ByteArray(size - bytes.size) + bytes
    }
}
