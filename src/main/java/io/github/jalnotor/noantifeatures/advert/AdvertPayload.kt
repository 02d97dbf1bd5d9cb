/*
 * Serializes an Advert into a compact binary record and parses it back, returning null for
 * anything malformed. The record holds a 3-byte magic, a format byte, an unsigned 32-bit published
 * value, a 16-bit port, five length-prefixed UTF-8 strings capped per field, and then a CRC32 of
 * everything before it.
 */
package io.github.jalnotor.noantifeatures.advert

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.util.zip.CRC32

object AdvertPayload {
    /**
     * Largest record write can produce: 10 fixed bytes, 317 for the five strings at their caps
     * with their length bytes, and 4 for the CRC.
     */
    const val MAX_SIZE = 331

    private val MAGIC = byteArrayOf('N'.code.toByte(), 'A'.code.toByte(), 'F'.code.toByte())
    private const val FORMAT = 1

    fun write(advert: Advert): ByteArray {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            out.write(MAGIC)
            out.writeByte(FORMAT)
            // Clamping keeps the value in unsigned 32-bit range, so a negative time is written as
            // 0.
            out.writeInt(advert.published.coerceIn(0L, 0xffffffffL).toInt())
            out.writeShort(advert.port)
            out.string(advert.address, 128)
            out.string(advert.name, 48)
            out.string(advert.motd, 96)
            out.string(advert.version, 24)
            out.string(advert.owner, 16)
        }
        val body = bytes.toByteArray()
        val crc = CRC32().apply { update(body) }.value
        // Closing a ByteArrayOutputStream has no effect, so the CRC is appended to the same buffer
        // after the body.
        DataOutputStream(bytes).use { out ->
            out.writeInt(crc.toInt())
        }
        return bytes.toByteArray()
    }

    fun read(data: ByteArray): Advert? {
        return try {
            val input = DataInputStream(ByteArrayInputStream(data))
            val magic = ByteArray(MAGIC.size)
            input.readFully(magic)
            if (!magic.contentEquals(MAGIC) || input.readUnsignedByte() != FORMAT) return null
            val published = input.readInt().toLong() and 0xffffffffL
            val port = input.readUnsignedShort()
            val address = input.string()
            val name = input.string()
            val motd = input.string()
            val version = input.string()
            val owner = input.string()

            // ByteArrayInputStream reports its unread bytes, so this is the offset where the CRC
            // starts; any bytes after the CRC are ignored.
            val consumed = data.size - input.available()
            val expected = CRC32().apply { update(data, 0, consumed) }.value.toInt()
            if (input.readInt() != expected || address.isEmpty() || port == 0) return null
            Advert(address, port, name, motd, version, owner, published)
        } catch (_: IOException) {
            null
        }
    }

    private fun DataOutputStream.string(value: String, limit: Int) {
        val bytes = truncateUtf8(value, limit)
        // Every cap passed in is at most 128, so the length fits in one unsigned byte.
        writeByte(bytes.size)
        write(bytes)
    }

    private fun DataInputStream.string(): String {
        val length = readUnsignedByte()
        val bytes = ByteArray(length)
        readFully(bytes)
        return bytes.toString(StandardCharsets.UTF_8)
    }

    // Cut a string to at most `limit` UTF-8 bytes without splitting a multi-byte character.
    internal fun truncateUtf8(value: String, limit: Int): ByteArray {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        if (bytes.size <= limit) return bytes
        var end = limit
        // Steps back over continuation bytes (10xxxxxx); "éé" (C3 A9 C3 A9) at limit 3 stops at 2,
        // keeping one é.
        while (end > 0 && bytes[end].toInt() and 0xC0 == 0x80) end--
        return bytes.copyOf(end)
    }
}
