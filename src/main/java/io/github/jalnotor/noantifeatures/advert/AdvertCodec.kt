/*
 * Turns an Advert into a 64x64 skin image and back. Encoding pads the payload, splits it into two
 * blocks, appends Reed-Solomon check codewords to each block and interleaves the blocks. It then
 * paints a base face, the marker, and one symbol per data pixel. Decoding reverses each step: it
 * checks the size, counts marker mismatches, regroups the pixel symbols into bytes, de-interleaves
 * and corrects each block, and passes the data bytes to AdvertPayload.read. Both directions depend
 * on SkinLayout giving the same pixel order.
 */
package io.github.jalnotor.noantifeatures.advert

import com.google.zxing.common.reedsolomon.GenericGF
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder
import com.google.zxing.common.reedsolomon.ReedSolomonException

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.IOException

import javax.imageio.ImageIO

/**
 * Renders an [Advert] into a 64x64 skin image by Reed-Solomon coding it into the data
 * pixels, one three-bit symbol per pixel, and reads it back again, tolerating a few
 * corrupted pixels on the way.
 *
 * The symbols form a bitstream which is chunked, most significant bit first, into bytes.
 * Those bytes are the raw codewords (data plus error correction, interleaved) in exactly
 * the order [SkinLayout.DATA_PIXELS] paints them.
 */
object AdvertCodec {

    /** Two blocks, with the data split evenly between them. */
    private const val BLOCKS = 2

    /**
     * Integer division, so an odd capacity leaves one codeword unused.
     */
    private val BLOCK_SIZE = SkinLayout.CAPACITY / BLOCKS

    /** Reed-Solomon error correction codewords in each block. */
    private const val EC_PER_BLOCK = 64

    /**
     * With 64 check codewords, each block can correct up to 32 wrong codewords.
     */
    private val DATA_PER_BLOCK = BLOCK_SIZE - EC_PER_BLOCK

    /** How many marker pixels may differ from the expected marker before the image is rejected. */
    private const val MARKER_TOLERANCE = 8

    /** The QR code GF(256) field from zxing. */
    private val field = GenericGF.QR_CODE_FIELD_256

    // The fixed ARGB fill, and the face colours we assign to real regions so the skin does
    // not look like noise.

    private const val FILLER = 0xFF202020.toInt()

    private const val SKIN = 0xFFC8A07A.toInt()

    private const val HAIR = 0xFF4A3020.toInt()

    private const val EYE_WHITE = 0xFFF0F0F0.toInt()

    private const val EYE = 0xFF3050A0.toInt()

    private const val MOUTH = 0xFF8A5040.toInt()

    init {
        // The payload must fit into the data part of both blocks; fail as soon as the
        // codec is loaded otherwise.
        check(BLOCKS * DATA_PER_BLOCK >= AdvertPayload.MAX_SIZE) { "Advert payload doesn't fit the skin" }
    }

    /** Encodes the advert as PNG bytes. */
    fun encode(advert: Advert): ByteArray {
        val out = ByteArrayOutputStream()
        // The result is a lossless PNG, so the exact symbol colours survive the round trip through
        // decode.
        ImageIO.write(encodeImage(advert), "png", out)
        return out.toByteArray()
    }

    fun encodeImage(advert: Advert): BufferedImage {
        // Pad the payload out to the full data capacity of both blocks.
        val payload = AdvertPayload.write(advert).copyOf(DATA_PER_BLOCK * BLOCKS)

        // Split the payload across the two blocks, then compute each block's error
        // correction over its own data.
        val codewords = IntArray(BLOCK_SIZE * BLOCKS)
        val rse = ReedSolomonEncoder(field)
        for (block in 0 until BLOCKS) {
            val data = IntArray(BLOCK_SIZE)
            // toUByte maps signed bytes into 0..255, the range the GF(256) field expects; for
            // example, byte -1 becomes 255.
            for (i in 0 until DATA_PER_BLOCK) data[i] = payload[block * DATA_PER_BLOCK + i].toUByte().toInt()
            // The encoder overwrites the last EC_PER_BLOCK entries of data with check codewords
            // and leaves the first DATA_PER_BLOCK entries as they are.
            rse.encode(data, EC_PER_BLOCK)
            // Interleave the blocks codeword by codeword.
            for (i in 0 until BLOCK_SIZE) codewords[i * BLOCKS + block] = data[i]
        }

        val image = BufferedImage(SkinLayout.SIZE, SkinLayout.SIZE, BufferedImage.TYPE_INT_ARGB)
        // The base is painted first so that the marker and data pixels drawn afterwards overwrite
        // it.
        paintBase(image)

        for (i in 0 until SkinLayout.SIZE) {
            val p = SkinLayout.markerPixel(i)
            image.setRGB(p % SkinLayout.SIZE, p / SkinLayout.SIZE, SkinLayout.color(SkinLayout.MARKER[i]))
        }
        // Data pixel index i carries bits 3i to 3i+2 of the interleaved codeword stream.
        for ((index, p) in SkinLayout.DATA_PIXELS.withIndex()) {
            image.setRGB(p % SkinLayout.SIZE, p / SkinLayout.SIZE, SkinLayout.color(symbolAt(codewords, index)))
        }
        return image
    }

    /**
     * Decodes a skin back into an [Advert], or returns null when the image does not carry
     * one that can be recovered.
     *
     * The image must be 64x64, have at most [MARKER_TOLERANCE] wrong marker pixels, and
     * each Reed-Solomon block must be correctable.
     */
    fun decode(png: ByteArray): Advert? {
        // ImageIO.read returns null for a format it cannot read, and the elvis operator turns that
        // into a null result, just like an IOException.
        val image = try {
            ImageIO.read(png.inputStream())
        } catch (e: IOException) {
            null
        } ?: return null

        return decode(image)
    }

    fun decode(image: BufferedImage): Advert? {
        // Rejecting other sizes up front keeps every pixel index in range for getRGB.
        if (image.width != SkinLayout.SIZE || image.height != SkinLayout.SIZE) return null

        val markerErrors = (0 until SkinLayout.SIZE).count {
            symbolAtPixel(image, SkinLayout.markerPixel(it)) != SkinLayout.MARKER[it]
        }
        if (markerErrors > MARKER_TOLERANCE) return null

        // Reassemble the three-bit symbols into codeword bytes, most significant bit first.
        val codewords = IntArray(BLOCK_SIZE * BLOCKS)
        var byte = 0
        var bits = 0
        var written = 0
        // For example, the symbols 5, 3 and 6 give the bits 101011110. On the third symbol, bits
        // reaches 9, so codeword 0xAF (10101111) is emitted and one zero bit is carried over.
        // Trailing bits that never fill a byte are dropped.
        for (p in SkinLayout.DATA_PIXELS) {
            byte = (byte shl SkinLayout.BITS_PER_PIXEL) or symbolAtPixel(image, p)
            bits += SkinLayout.BITS_PER_PIXEL
            if (bits >= 8) {
                bits -= 8
                codewords[written++] = (byte shr bits) and 0xFF
                byte = byte and ((1 shl bits) - 1)
            }
        }

        val rsd = ReedSolomonDecoder(field)
        val payload = ByteArray(DATA_PER_BLOCK * BLOCKS)
        for (block in 0 until BLOCKS) {
            // Take this block's codewords back out of the interleaved stream.
            val data = IntArray(BLOCK_SIZE) { codewords[it * BLOCKS + block] }
            try {
                // Corrects the block in place and throws when it holds more errors than the check
                // codewords can fix, which makes the whole decode fail.
                rsd.decode(data, EC_PER_BLOCK)
            } catch (e: ReedSolomonException) {
                return null
            }
            // Only the data part is copied; the check codewords are discarded.
            for (i in 0 until DATA_PER_BLOCK) {
                payload[block * DATA_PER_BLOCK + i] = data[i].toByte()
            }
        }

        // The zero padding added in encodeImage is passed along as well, so AdvertPayload.read
        // receives the full padded length.
        return AdvertPayload.read(payload)
    }

    /**
     * The three-bit group at [index], most significant bit first.
     *
     * This is the same bitstream the byte split reads, so a group can
     * straddle a byte boundary.
     */
    private fun symbolAt(codewords: IntArray, index: Int): Int {
        // For index 2, the bits are 6, 7 and 8: the last two bits of codeword 0 and then the top
        // bit of codeword 1.
        var symbol = 0
        for (k in 0 until SkinLayout.BITS_PER_PIXEL) {
            val bit = index * SkinLayout.BITS_PER_PIXEL + k
            val word = codewords[bit / 8]
            symbol = (symbol shl 1) or ((word shr (7 - bit % 8)) and 1)
        }
        return symbol
    }

    /**
     * Paints the head regions as a simple face, the other opaque regions with the filler
     * colour, and leaves everything else transparent.
     */
    private fun paintBase(image: BufferedImage) {
        for (y in 0 until SkinLayout.SIZE) {
            for (x in 0 until SkinLayout.SIZE) {
                // Head regions take priority over opaque regions; the value 0 is fully transparent
                // ARGB.
                val argb = when {
                    SkinLayout.contains(SkinLayout.HEAD_REGIONS, x, y) -> headColor(x, y)
                    SkinLayout.contains(SkinLayout.OPAQUE_REGIONS, x, y) -> FILLER
                    else -> 0 // Not drawn
                }
                image.setRGB(x, y, argb)
            }
        }
    }

    /**
     * A crude face, but enough to make the skin look like a face.
     * */
    private fun headColor(x: Int, y: Int): Int = when {
        // The branches are checked in order and the first match wins, so the hair conditions mask
        // the eye and mouth cases for rows above 10 and for columns 24 to 31.
        y < 8 -> if (x < 16) HAIR else SKIN
        x in 24..31 -> HAIR
        y < 10 -> HAIR
        x in 8..15 && y == 12 -> when (x) {
            9, 14 -> EYE_WHITE

            10, 13 -> EYE

            else -> SKIN
        }

        x in 11..12 && y == 14 -> MOUTH

        else -> SKIN
    }

    /**
     * p is a row-major index into the 64x64 grid; for example, p = 130 gives x = 2 and y = 2.
     */
    private fun symbolAtPixel(image: BufferedImage, p: Int): Int =
        SkinLayout.symbol(image.getRGB(p % SkinLayout.SIZE, p / SkinLayout.SIZE))
}
