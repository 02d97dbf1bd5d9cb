/*
 * Fixes where data and the marker sit in a 64x64 skin and how 3-bit symbols become pixel colours.
 * The data regions are flattened once, in row-major order, into `DATA_PIXELS`, and that pixel
 * count sets `CAPACITY`. `color` writes each symbol bit as one channel at a low or high level, and
 * `symbol` reads it back by testing the channel's top bit. The 64-symbol `MARKER` fills the
 * top-left 8x8 block in row-major order through `markerPixel`.
 */
package io.github.jalnotor.noantifeatures.advert

import java.security.MessageDigest

/**
 * Pixel layout of a 64x64 skin: the data, head and opaque regions, the marker, and the mapping
 * between 3-bit symbols and pixel colours.
 */
object SkinLayout {
    const val SIZE = 64

    /** Body, arm and leg texture of the inner layer. */
    private val DATA_REGIONS = listOf(
        intArrayOf(4, 16, 12, 20),   // right leg top / bottom
        intArrayOf(0, 20, 16, 32),   // right leg sides
        intArrayOf(20, 16, 36, 20),  // body top / bottom
        intArrayOf(16, 20, 40, 32),  // body sides
        intArrayOf(44, 16, 52, 20),  // right arm top / bottom
        intArrayOf(40, 20, 56, 32),  // right arm sides
        intArrayOf(20, 48, 28, 52),  // left leg top / bottom
        intArrayOf(16, 52, 32, 64),  // left leg sides
        intArrayOf(36, 48, 44, 52),  // left arm top / bottom
        intArrayOf(32, 52, 48, 64),  // left arm sides
    )

    /** Where the head is drawn. */
    val HEAD_REGIONS = listOf(intArrayOf(8, 0, 24, 8), intArrayOf(0, 8, 32, 16))

    /** Regions that are opaque on a regular skin. */
    val OPAQUE_REGIONS = listOf(
        intArrayOf(0, 0, 32, 16),
        intArrayOf(0, 16, 64, 32),
        intArrayOf(16, 48, 48, 64),
    )

    /** Top-left corner, for the marker. */
    val MARKER_REGION = intArrayOf(0, 0, 8, 8)

    /** Row-major pixel indices of every data region, computed once. */
    val DATA_PIXELS: IntArray = DATA_REGIONS
        .flatMap { (x0, y0, x1, y1) -> (y0 until y1).flatMap { y -> (x0 until x1).map { it + y * SIZE } } }
        .toIntArray()

    /** 3 bits per pixel, one per RGB channel. */
    const val BITS_PER_PIXEL = 3
    /**
     * Rounded down: the ten regions hold 1248 pixels, so 1248 * 3 / 8 = 468 bytes.
     */
    val CAPACITY: Int = DATA_PIXELS.size * BITS_PER_PIXEL / 8

    /**
     * Both levels sit 80 away from the 128 threshold in `symbol`, so a channel that drifts by less
     * than 80 still reads back as the same bit.
     */
    private const val LOW = 48
    private const val HIGH = 208

    /**
     * Fixed 64-symbol marker pattern, 3 bits per symbol, read from the SHA-256 of a constant string.
     */
    val MARKER: IntArray = run {
        val hash = MessageDigest.getInstance("SHA-256")
            .digest("noantifeatures:advert:v1".toByteArray())
        // 64 symbols use 192 of the 256 hash bits; for i = 63 the window reads bytes 23 and 24,
        // still inside the 32-byte digest.
        IntArray(SIZE) { i ->
            val bits = i * BITS_PER_PIXEL
            // A 16-bit window keeps 3 bits readable when they cross a byte boundary; for i = 3,
            // bits = 9, so byte 1 is used with a shift of 13 - 1 = 12.
            val window = ((hash[bits / 8].toInt() and 0xff) shl 8) or (hash[bits / 8 + 1].toInt() and 0xff)
            (window shr (13 - bits % 8)) and 0b111
        }
    }

    /**
     * Red holds the top bit and blue the lowest, so symbol 5 (101) gives red 208, green 48 and
     * blue 208, at full alpha.
     */
    fun color(symbol: Int): Int {
        val r = if (symbol shr 2 and 1 == 1) HIGH else LOW
        val g = if (symbol shr 1 and 1 == 1) HIGH else LOW
        val b = if (symbol and 1 == 1) HIGH else LOW
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /** Each channel at or above 128 reads as a 1 bit. */
    fun symbol(argb: Int): Int =
        (((argb shr 16) and 0xFF shr 7) shl 2) or
            (((argb shr 8) and 0xFF shr 7) shl 1) or
            ((argb and 0xFF) shr 7)

    /**
     * For i = 9: x = 1 and y = 1, which gives pixel index 65.
     */
    fun markerPixel(i: Int): Int =
        MARKER_REGION[0] + i % 8 + (MARKER_REGION[1] + i / 8) * SIZE

    /**
     * Region bounds are half-open: x0 and y0 are inside the region, and x1 and y1 are not.
     */
    fun contains(regions: List<IntArray>, x: Int, y: Int): Boolean =
        regions.any { x in it[0] until it[2] && y in it[1] until it[3] }
}
