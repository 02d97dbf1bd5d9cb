/*
 * Performs one status query against a server. It connects with a timeout, sends a length-prefixed
 * handshake that asks for the status state, then sends an empty status request, and parses the
 * JSON string in the single response packet. The same timeout bounds both the connect and each
 * read. The VarInt and string helpers provide the length-prefixed encoding that every packet field
 * uses, and use closes the socket on both success and failure.
 */
package io.github.jalnotor.noantifeatures.realms

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Minimal server-list-ping client (handshake + status request over TCP).
 */
object StatusPing {

    /** Open a TCP socket to [target], handshake/request status with [protocol], and parse the JSON reply. */
    fun ping(target: InetSocketAddress, host: String, port: Int, protocol: Int, timeoutMs: Int): JsonObject =
        Socket().use { socket ->
            socket.connect(target, timeoutMs)
            // Without a read timeout, a server that accepts the connection but never replies would
            // block readVarInt indefinitely.
            socket.soTimeout = timeoutMs
            val out = DataOutputStream(socket.getOutputStream())

            // Handshake (id 0x00): protocol VarInt, host String, port ushort, next state 1 (status).
            val body = ByteArrayOutputStream()
            // The handshake is built in a buffer first because its length prefix must be known
            // before it is sent.
            val bodyOut = DataOutputStream(body)
            writeVarInt(bodyOut, 0x00)
            writeVarInt(bodyOut, protocol)
            writeString(bodyOut, host)
            // writeShort keeps only the low 16 bits of port.
            bodyOut.writeShort(port)
            writeVarInt(bodyOut, 1)
            val handshake = body.toByteArray()
            writeVarInt(out, handshake.size)
            out.write(handshake)

            // Status request (id 0x00, empty).
            writeVarInt(out, 1)
            writeVarInt(out, 0x00)
            out.flush()

            val input = DataInputStream(socket.getInputStream())
            // The outer length is read and discarded; the string length read below bounds what is
            // consumed.
            readVarInt(input) // packet length
            val packetId = readVarInt(input)
            if (packetId != 0x00) throw IOException("Unexpected status packet $packetId")
            val length = readVarInt(input)
            // Rejects negative lengths and caps the allocation at 2,097,152 bytes before
            // readFully.
            if (length !in 0..2_097_152) throw IOException("Bad status length $length")
            val data = ByteArray(length)
            input.readFully(data)
            JsonParser.parseString(String(data, Charsets.UTF_8)).asJsonObject
        }

    private fun writeVarInt(out: DataOutputStream, value: Int) {
        var v = value
        while (true) {
            // Encodes 7 bits per byte, low bits first, with the high bit marking that more bytes
            // follow; for example, 300 becomes 0xAC 0x02. Because of ushr, negative values take
            // five bytes.
            if ((v and -0x80) == 0) {
                out.writeByte(v)
                return
            }
            out.writeByte((v and 0x7F) or 0x80)
            v = v ushr 7
        }
    }

    private fun writeString(out: DataOutputStream, value: String) {
        // The prefix is the UTF-8 byte count, not the character count.
        val bytes = value.toByteArray(Charsets.UTF_8)
        writeVarInt(out, bytes.size)
        out.write(bytes)
    }

    private fun readVarInt(input: DataInputStream): Int {
        var result = 0
        var shift = 0
        while (true) {
            val b = input.readUnsignedByte()
            result = result or ((b and 0x7F) shl shift)
            if ((b and 0x80) == 0) return result
            shift += 7
            // After five bytes shift reaches 35, so a fifth byte that still has its continuation
            // bit set throws.
            if (shift >= 35) throw IOException("VarInt too long")
        }
    }
}
