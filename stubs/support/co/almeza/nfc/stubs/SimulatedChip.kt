// Stand-in for the NFC chip of a passport or ID card (a device), used by the tests and the example.
// It answers command APDUs like an ICAO 9303 eMRTD chip: BAC with 3DES secure messaging for the
// passport, PACE (ECDH generic mapping, brainpoolP256r1, AES-256 or, with aes128, AES-128) with AES secure
// messaging for the ID card.
package co.almeza.nfc.stubs

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO
import net.sf.scuba.data.Gender
import org.bouncycastle.asn1.ASN1Encodable
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERNull
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.teletrust.TeleTrusTNamedCurves
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.crypto.Mac
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.macs.CMac
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.math.ec.ECPoint
import org.jmrtd.lds.SODFile
import org.jmrtd.lds.icao.DG11File
import org.jmrtd.lds.icao.DG1File
import org.jmrtd.lds.icao.DG2File
import org.jmrtd.lds.icao.MRZInfo
import org.jmrtd.lds.iso19794.FaceImageInfo
import org.jmrtd.lds.iso19794.FaceInfo

data class ChipIdentity(
    val documentNumber: String, val dateOfBirth: String /*YYMMDD*/, val dateOfExpiry: String /*YYMMDD*/,
    val surname: String, val givenNames: String, val nationality: String, val issuingState: String,
    val gender: String /* "M"/"F" */, val placeOfBirth: List<String>, val permanentAddress: List<String>,
    val personalNumber: String?,
)

class SimulatedChip(
    val identity: ChipIdentity, val can: String? /* null = passport with BAC; non-null = ID card with PACE */,
    val aes128: Boolean = false, // PACE with id-PACE-ECDH-GM-AES-CBC-CMAC-128 instead of -256
) {
    val dg1: ByteArray
    val dg2: ByteArray
    val dg11: ByteArray
    val sod: ByteArray
    var tamperDg: Int? = null // 1, 2 or 11: that file is served altered, so it no longer matches its SOD hash
    var failAfterApdus: Int? = null // transceive throws IOException("Tag was lost.") once this many APDUs were answered

    private val rnd = SecureRandom()
    private var answered = 0
    private var sm: Sm? = null
    private var app = false
    private var cur: Int? = null
    private var rndIcc: ByteArray? = null
    private var mse = false
    private var nonce: ByteArray? = null
    private var gen: ECPoint? = null
    private var termEph: ByteArray? = null
    private var chipEph: ByteArray? = null
    private var keys: Pair<ByteArray, ByteArray>? = null
    private val paceOid = if (aes128) PACE_OID_128 else PACE_OID

    init {
        val id = identity
        val gender = when (id.gender) { "F" -> Gender.FEMALE; "M" -> Gender.MALE; else -> Gender.UNSPECIFIED }
        val mrz = if (can == null) {
            MRZInfo("P", id.issuingState, id.surname, id.givenNames, id.documentNumber, id.nationality,
                id.dateOfBirth, gender, id.dateOfExpiry, id.personalNumber ?: "")
        } else {
            MRZInfo("ID", id.issuingState, id.documentNumber, "", id.dateOfBirth, gender, id.dateOfExpiry,
                id.nationality, "", id.surname, id.givenNames)
        }
        dg1 = DG1File(mrz).encoded
        // The portrait is a drawn 60 by 80 pixel sketch, not a photograph, encoded as JPEG 2000
        // for the passport and as JPEG for the ID card; the face record's other fields are zero or
        // unspecified.
        val img = BufferedImage(60, 80, BufferedImage.TYPE_3BYTE_BGR)
        img.createGraphics().apply {
            color = Color(200, 215, 230); fillRect(0, 0, 60, 80)
            color = Color(60, 60, 90); fillRect(8, 58, 44, 22)
            color = Color(225, 185, 160); fillOval(16, 14, 28, 38)
            color = Color.DARK_GRAY; fillOval(23, 28, 4, 4); fillOval(33, 28, 4, 4)
            dispose()
        }
        val jp2 = can == null
        val out = ByteArrayOutputStream()
        check(ImageIO.write(img, if (jp2) "jpeg2000" else "jpg", out)) { "No image writer" }
        val bytes = out.toByteArray()
        val face = FaceImageInfo(gender, FaceImageInfo.EyeColor.UNSPECIFIED, 0, 0, 0, intArrayOf(0, 0, 0),
            intArrayOf(0, 0, 0), FaceImageInfo.FACE_IMAGE_TYPE_FULL_FRONTAL, FaceImageInfo.IMAGE_COLOR_SPACE_RGB24,
            FaceImageInfo.SOURCE_TYPE_STATIC_PHOTO_DIGITAL_CAM, 0, 0, emptyArray(), 60, 80, bytes.inputStream(),
            bytes.size, if (jp2) FaceImageInfo.IMAGE_DATA_TYPE_JPEG2000 else FaceImageInfo.IMAGE_DATA_TYPE_JPEG)
        dg2 = DG2File(listOf(FaceInfo(listOf(face)))).encoded
        dg11 = DG11File(mrzName(id.surname) + "<<" + mrzName(id.givenNames), null, id.personalNumber, null as String?,
            id.placeOfBirth, id.permanentAddress, null, null, null, null, null, null, null).encoded
        val sha = MessageDigest.getInstance("SHA-256")
        // The SOD hashes only DG1, DG2 and DG11 and is signed with a self-signed document signer
        // certificate, so it chains to no country signing CA, unlike the signer of an issued
        // document.
        sod = SODFile("SHA-256", "SHA256withRSA", mapOf(1 to sha.digest(dg1), 2 to sha.digest(dg2), 11 to sha.digest(dg11)),
            signer.first, signer.second).encoded
    }

    fun reset() {
        answered = 0; sm = null; app = false; cur = null; rndIcc = null
        mse = false; nonce = null; gen = null; termEph = null; chipEph = null; keys = null
    }

    /**
     * Any RuntimeException raised while handling the APDU, such as an index out of range from a
     * malformed length, becomes status 6700 whatever the command, whereas a real chip reports
     * different faults with different status words.
     */
    fun transceive(apdu: ByteArray): ByteArray {
        failAfterApdus?.let { if (answered >= it) throw IOException("Tag was lost.") }
        answered++
        return try { handle(apdu) } catch (e: RuntimeException) { sw(0x6700) }
    }

    private fun handle(a: ByteArray): ByteArray {
        val cla = a[0].toInt() and 0xFF
        val (data, le) = body(a)
        if (cla and 0x0C != 0x0C) {
            sm = null
            return exec(a, data, le)
        }
        val s = sm ?: return sw(0x6988)
        val m = tlvs(data)
        s.ssc++
        val mac = m[0x8E]
        if (mac == null || !mac.contentEquals(s.mac(s.ssc() + pad(a.copyOf(4), s.bs) + data.copyOf(data.size - 10)))) {
            sm = null
            return sw(0x6988)
        }
        val plain = m[0x87]?.let { unpad(s.crypt(Cipher.DECRYPT_MODE, it.copyOfRange(1, it.size))) } ?: ByteArray(0)
        val ne = m[0x97]?.let { v -> v.fold(0) { x, b -> (x shl 8) or (b.toInt() and 0xFF) }.takeIf { it > 0 } ?: if (v.size == 1) 256 else 65536 }
        val r = exec(a, plain, ne ?: -1)
        if (r[r.size - 2] != 0x90.toByte() || r[r.size - 1] != 0.toByte()) return r
        s.ssc++
        val resp = r.copyOf(r.size - 2)
        val out = (if (resp.isEmpty()) ByteArray(0) else tlv(0x87, byteArrayOf(1) + s.crypt(Cipher.ENCRYPT_MODE, pad(resp, s.bs)))) +
            tlv(0x99, sw(0x9000))
        return out + tlv(0x8E, s.mac(s.ssc() + out)) + sw(0x9000)
    }

    private fun exec(a: ByteArray, data: ByteArray, le: Int): ByteArray {
        val p1 = a[2].toInt() and 0xFF
        val p2 = a[3].toInt() and 0xFF
        return when (a[1].toInt() and 0xFF) {
            0xA4 -> when {
                p1 == 4 -> if (data.contentEquals(AID)) { app = true; cur = null; sw(0x9000) } else sw(0x6A82)
                data.size != 2 -> sw(0x6A82)
                fid(data) == 0x3F00 -> { app = false; cur = null; sw(0x9000) }
                else -> denied(fid(data)) ?: run { cur = fid(data); sw(0x9000) }
            }
            0xB0 -> {
                val id = if (p1 and 0x80 != 0) 0x0100 or (p1 and 0x1F) else cur ?: return sw(0x6986)
                denied(id)?.let { return it }
                cur = id
                val f = file(id)!!
                val off = if (p1 and 0x80 != 0) p2 else (p1 shl 8) or p2
                if (off >= f.size) sw(0x6B00) else f.copyOfRange(off, minOf(f.size, off + if (le < 0) 256 else le)) + sw(0x9000)
            }
            0x84 -> if (can != null) sw(0x6D00) else ByteArray(8).also { rnd.nextBytes(it); rndIcc = it } + sw(0x9000)
            0x82 -> if (can != null) sw(0x6D00) else bac(data)
            // MSE:Set AT is accepted only for this chip's one PACE OID with password reference 2,
            // the CAN; a PACE chip may also accept the MRZ as reference 1, which gives 6A80 here.
            0x22 -> if (can == null) sw(0x6D00) else if (p1 == 0xC1 && p2 == 0xA4 && tlvs(data).let {
                    it[0x80].contentEquals(paceOid) && it[0x83].contentEquals(byteArrayOf(2)) }) {
                mse = true; nonce = null; keys = null; sw(0x9000)
            } else sw(0x6A80)
            0x86 -> if (can == null) sw(0x6D00) else pace(tlvs(tlvs(data)[0x7C] ?: return sw(0x6A80)))
            else -> sw(0x6D00)
        }
    }

    /**
     * Only EF.CardAccess (for the ID card alone), DG1, DG2, DG11 and EF.SOD exist, and any other
     * file gives 6A82. That includes EF.COM, which ICAO 9303 chips carry.
     */
    private fun file(fid: Int): ByteArray? = when (fid) {
        0x011C -> (hex("31143012060A") + paceOid + hex("02010202010D")).takeIf { can != null }
        0x0101 -> served(1, dg1).takeIf { app }
        0x0102 -> served(2, dg2).takeIf { app }
        0x010B -> served(11, dg11).takeIf { app }
        0x011D -> sod.takeIf { app }
        else -> null
    }

    private fun denied(fid: Int) = if (file(fid) == null) sw(0x6A82) else if (sm == null && fid != 0x011C) sw(0x6982) else null

    // Flips the holder's gender in DG2 or the first letter of the surname in DG1/DG11: still parseable, no longer the hashed bytes.
    private fun served(n: Int, f: ByteArray): ByteArray = if (tamperDg != n) f else f.copyOf().also {
        val i = if (n == 2) indexOf(f, "FAC".toByteArray()) + 20 else indexOf(f, mrzName(identity.surname).toByteArray())
        it[i] = if (n == 2) (3 - it[i]).toByte() else if (it[i] == 'A'.code.toByte()) 'B'.code.toByte() else 'A'.code.toByte()
    }

    private fun bac(data: ByteArray): ByteArray {
        val challenge = rndIcc ?: return sw(0x6300)
        rndIcc = null
        val info = listOf(identity.documentNumber.padEnd(9, '<'), identity.dateOfBirth, identity.dateOfExpiry).joinToString("") { it + cd(it) }
        val (kEnc, kMac) = derive(sha("SHA-1", info.toByteArray()).copyOf(16))
        if (data.size != 40 || !retail(kMac, data.copyOf(32)).contentEquals(data.copyOfRange(32, 40))) return sw(0x6300)
        val s = des(Cipher.DECRYPT_MODE, kEnc, data.copyOf(32))
        if (!s.copyOfRange(8, 16).contentEquals(challenge)) return sw(0x6300)
        val kIcc = ByteArray(16).also(rnd::nextBytes)
        val e = des(Cipher.ENCRYPT_MODE, kEnc, challenge + s.copyOf(8) + kIcc)
        val (sEnc, sMac) = derive(ByteArray(16) { (s[16 + it].toInt() xor kIcc[it].toInt()).toByte() })
        sm = Sm(false, sEnc, sMac, ByteBuffer.wrap(challenge.copyOfRange(4, 8) + s.copyOfRange(4, 8)).long)
        return e + retail(kMac, e) + sw(0x9000)
    }

    private fun pace(t: Map<Int, ByteArray>): ByteArray {
        val c = CURVE
        return when {
            t.isEmpty() && mse -> {
                val s = ByteArray(16).also(rnd::nextBytes).also { nonce = it } // one AES block
                val kPi = kdf(can!!.toByteArray(Charsets.ISO_8859_1), 3)
                ga(0x80, cbc("AES", Cipher.ENCRYPT_MODE, kPi, ByteArray(16), s))
            }
            0x81 in t && nonce != null -> {
                val d = scalar()
                gen = c.g.multiply(BigInteger(1, nonce)).add(c.curve.decodePoint(t[0x81]).multiply(d)).normalize()
                ga(0x82, c.g.multiply(d).normalize().getEncoded(false))
            }
            0x83 in t && gen != null -> {
                val k = scalar()
                termEph = t[0x83]
                chipEph = gen!!.multiply(k).normalize().getEncoded(false)
                val secret = c.curve.decodePoint(termEph).multiply(k).normalize().affineXCoord.encoded
                keys = kdf(secret, 1) to kdf(secret, 2)
                ga(0x84, chipEph!!)
            }
            0x85 in t && keys != null -> {
                val (kEnc, kMac) = keys!!
                mse = false; nonce = null; gen = null; keys = null
                if (!t[0x85].contentEquals(cmac(kMac, pkdo(chipEph!!)))) return sw(0x6300)
                sm = Sm(true, kEnc, kMac, 0)
                ga(0x86, cmac(kMac, pkdo(termEph!!)))
            }
            else -> sw(0x6985)
        }
    }

    private fun ga(tag: Int, v: ByteArray) = tlv(0x7C, tlv(tag, v)) + sw(0x9000)
    private fun pkdo(p: ByteArray) = byteArrayOf(0x7F) + tlv(0x49, tlv(0x06, paceOid) + tlv(0x86, p))
    // ICAO 9303 KDF: SHA-1 cut to 16 bytes for AES-128, SHA-256 for AES-256.
    private fun kdf(d: ByteArray, c: Byte) = (d + byteArrayOf(0, 0, 0, c)).let { if (aes128) sha("SHA-1", it).copyOf(16) else sha("SHA-256", it) }
    private fun scalar() = BigInteger(CURVE.n.bitLength() - 1, rnd).add(BigInteger.ONE)

    private class Sm(val aes: Boolean, val kEnc: ByteArray, val kMac: ByteArray, var ssc: Long) {
        val bs = if (aes) 16 else 8
        fun ssc() = ByteArray(bs - 8) + ByteBuffer.allocate(8).putLong(ssc).array()
        fun crypt(mode: Int, d: ByteArray) =
            if (aes) cbc("AES", mode, kEnc, cbc("AES", Cipher.ENCRYPT_MODE, kEnc, ByteArray(16), ssc()), d) else des(mode, kEnc, d)
        fun mac(d: ByteArray) = if (aes) cmac(kMac, pad(d, 16)) else retail(kMac, d)
    }

    companion object {
        const val ID_CARD_CAN = "123456"
        val PASSPORT_IDENTITY = ChipIdentity("12AB34567", "900115", "310620", "MARTIN", "CLAIRE ANNE", "FRA", "FRA", "F",
            listOf("LYON"), listOf("12 RUE DES LILAS", "75011 PARIS"), null)
        val ID_CARD_IDENTITY = ChipIdentity("X4RTBPFW4", "850302", "330914", "DUBOIS", "THOMAS PIERRE", "FRA", "FRA", "M",
            listOf("MARSEILLE"), listOf("8 AVENUE DU PORT", "13002 MARSEILLE"), "850302123456")

        fun passport() = SimulatedChip(PASSPORT_IDENTITY, null)
        fun idCard(aes128: Boolean = false) = SimulatedChip(ID_CARD_IDENTITY, ID_CARD_CAN, aes128)

        private val AID = hex("A0000002471001")
        private val PACE_OID = hex("04007F00070202040204")
        private val PACE_OID_128 = hex("04007F00070202040202")
        private val CURVE = TeleTrusTNamedCurves.getByName("brainpoolP256r1")

        // Document signer key pair and self-signed certificate, made once per process.
        private val signer by lazy {
            val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val alg = AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE)
            val name = X500Name("CN=Simulated Document Signer,O=Almeza Test,C=FR")
            val tbs = V3TBSCertificateGenerator().apply {
                setSerialNumber(ASN1Integer(1)); setIssuer(name); setSubject(name); setSignature(alg)
                setStartDate(Time(Date(System.currentTimeMillis() - 86_400_000L)))
                setEndDate(Time(Date(System.currentTimeMillis() + 3_650L * 86_400_000L)))
                setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(kp.public.encoded))
            }.generateTBSCertificate()
            val sig = Signature.getInstance("SHA256withRSA").run { initSign(kp.private); update(tbs.encoded); sign() }
            val der = DERSequence(arrayOf<ASN1Encodable>(tbs, alg, DERBitString(sig))).encoded
            kp.private to CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()) as X509Certificate
        }

        private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        private fun sw(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
        private fun fid(d: ByteArray) = ((d[0].toInt() and 0xFF) shl 8) or (d[1].toInt() and 0xFF)
        private fun sha(alg: String, d: ByteArray): ByteArray = MessageDigest.getInstance(alg).digest(d)
        private fun mrzName(s: String) = s.trim().replace(' ', '<')
        private fun pad(d: ByteArray, bs: Int) = d + byteArrayOf(0x80.toByte()) + ByteArray((bs - (d.size + 1) % bs) % bs)
        private fun unpad(d: ByteArray) = d.copyOf(d.indexOfLast { it == 0x80.toByte() }.coerceAtLeast(0))
        private fun indexOf(h: ByteArray, n: ByteArray) = (0..h.size - n.size).first { i -> n.indices.all { h[i + it] == n[it] } }
        private fun cd(s: String) = s.foldIndexed(0) { i, acc, ch ->
            acc + intArrayOf(7, 3, 1)[i % 3] * when (ch) { in '0'..'9' -> ch - '0'; in 'A'..'Z' -> ch - 'A' + 10; else -> 0 }
        } % 10

        private fun derive(seed: ByteArray) = sha("SHA-1", seed + byteArrayOf(0, 0, 0, 1)).copyOf(16) to
            sha("SHA-1", seed + byteArrayOf(0, 0, 0, 2)).copyOf(16)

        private fun cbc(alg: String, mode: Int, key: ByteArray, iv: ByteArray, d: ByteArray): ByteArray =
            Cipher.getInstance("$alg/CBC/NoPadding").run { init(mode, SecretKeySpec(key, alg), IvParameterSpec(iv)); doFinal(d) }

        private fun des(mode: Int, k: ByteArray, d: ByteArray) = cbc("DESede", mode, k + k.copyOf(8), ByteArray(8), d)
        private fun mac(m: Mac, k: ByteArray, d: ByteArray) =
            ByteArray(m.macSize).also { m.init(KeyParameter(k)); m.update(d, 0, d.size); m.doFinal(it, 0) }.copyOf(8)
        private fun retail(k: ByteArray, d: ByteArray) = mac(ISO9797Alg3Mac(DESEngine()), k, pad(d, 8))
        private fun cmac(k: ByteArray, d: ByteArray) = mac(CMac(AESEngine.newInstance()), k, d)

        private fun tlv(t: Int, v: ByteArray) = byteArrayOf(t.toByte()) + when {
            v.size < 0x80 -> byteArrayOf(v.size.toByte())
            v.size < 0x100 -> byteArrayOf(0x81.toByte(), v.size.toByte())
            else -> byteArrayOf(0x82.toByte(), (v.size shr 8).toByte(), v.size.toByte())
        } + v

        private fun tlvs(d: ByteArray): Map<Int, ByteArray> {
            val m = HashMap<Int, ByteArray>()
            var i = 0
            while (i < d.size) {
                val t = d[i++].toInt() and 0xFF
                var l = d[i++].toInt() and 0xFF
                if (l > 0x80) l = (1..l - 0x80).fold(0) { x, _ -> (x shl 8) or (d[i++].toInt() and 0xFF) }
                m[t] = d.copyOfRange(i, i + l)
                i += l
            }
            return m
        }

        // Splits a command APDU (short or extended) into its data and Ne (-1 when absent, 0 read as 256/65536).
        private fun body(a: ByteArray): Pair<ByteArray, Int> {
            val n = a.size - 4
            fun u(i: Int) = a[i].toInt() and 0xFF
            return when {
                n <= 0 -> ByteArray(0) to -1
                n == 1 -> ByteArray(0) to (u(4).takeIf { it > 0 } ?: 256)
                u(4) == 0 && n == 3 -> ByteArray(0) to ((u(5) shl 8 or u(6)).takeIf { it > 0 } ?: 65536)
                u(4) == 0 -> {
                    val lc = u(5) shl 8 or u(6)
                    a.copyOfRange(7, 7 + lc) to if (n > 3 + lc) ((u(7 + lc) shl 8 or u(8 + lc)).takeIf { it > 0 } ?: 65536) else -1
                }
                else -> a.copyOfRange(5, 5 + u(4)) to if (n > 1 + u(4)) (u(5 + u(4)).takeIf { it > 0 } ?: 256) else -1
            }
        }
    }
}
