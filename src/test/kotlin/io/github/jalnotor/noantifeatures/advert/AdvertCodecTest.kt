/*
 * The skin advert codec: round trips through PNG, damage it tolerates and images it refuses, and
 * the payload's UTF-8 cut and CRC.
 */
package io.github.jalnotor.noantifeatures.advert

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * The shared advert is plain ASCII, so the only byte cut these tests make is in the name test
 * further down.
 */
class AdvertCodecTest {
    private val advert = Advert("play.example.org", 25566, "Bob's server", "Hello there", "1.20.4", "bob", 1_700_000_000)

    @Test
    fun `an advert survives the PNG round trip, also with a few data pixels changed`() {
        assertEquals(advert, AdvertCodec.decode(AdvertCodec.encode(advert)))

        val image = AdvertCodec.encodeImage(advert)
        // Overwrites the first 40 data pixels with the colour for value 0 (p % 64 and p / 64 give
        // x and y on the 64-pixel-wide skin). decode must still return an equal advert, so the
        // codec absorbs damage of at least this size.
        for (p in SkinLayout.DATA_PIXELS.take(40)) image.setRGB(p % 64, p / 64, SkinLayout.color(0))
        assertEquals(advert, AdvertCodec.decode(image))
    }

    @Test
    fun `an image with its marker wiped or of another size carries no advert`() {
        val image = AdvertCodec.encodeImage(advert)
        // Sets all 64 marker pixels to 0 (transparent black). With the marker gone, decode returns
        // null even though every data pixel is intact.
        for (i in 0 until 64) SkinLayout.markerPixel(i).let { image.setRGB(it % 64, it / 64, 0) }
        assertNull(AdvertCodec.decode(image))

        // A blank 64x32 PNG. It goes through the byte-array decode path and must come back null
        // because of its size alone.
        val small = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", it) }
        assertNull(AdvertCodec.decode(small.toByteArray()))
    }

    @Test
    fun `a too long name is cut at a character boundary`() {
        val long = advert.copy(name = "a" + "é".repeat(30))
        // The name is 1 + 30 * 2 = 61 UTF-8 bytes, since é takes two bytes. The expected "a" plus
        // 23 é is 47 bytes, so the cut falls before the 24th é rather than through it.
        assertEquals("a" + "é".repeat(23), AdvertPayload.read(AdvertPayload.write(long))?.name)
    }

    @Test
    fun `a changed byte fails the CRC`() {
        val bytes = AdvertPayload.write(advert)
        // Byte 20 is raised by one, wrapping at 127 through toByte. read then returns null instead
        // of a wrong advert because the stored CRC no longer matches.
        bytes[20] = (bytes[20] + 1).toByte()
        assertNull(AdvertPayload.read(bytes))
    }
}
