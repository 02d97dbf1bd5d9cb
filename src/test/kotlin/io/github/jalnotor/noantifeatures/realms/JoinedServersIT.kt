/*
 * Joined servers and the Realms answers built from them, against the stand-in Paper server running
 * the plug-in in its own process, started as the README starts it.
 */
package io.github.jalnotor.noantifeatures.realms

import com.google.gson.JsonParser
import io.github.jalnotor.noantifeatures.advert.RealmsJson
import io.github.jalnotor.noantifeatures.config.ConfigManager
import io.github.jalnotor.noantifeatures.features.Environment
import io.github.jalnotor.noantifeatures.features.McVersion
import io.github.jalnotor.noantifeatures.features.Platform
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path

/**
 * Each test gets its own temporary folder, with the client config under client/ and the server's
 * files under server/. The server runs as a separate Java process, so the only link between the
 * two sides is the status port.
 */
class JoinedServersIT {
    @TempDir
    lateinit var dir: Path
    private var server: Process? = null

    /**
     * Splits the code on its first colon and points straight at that host and port, with no
     * lookup. A code without a colon fails the destructuring with an IndexOutOfBoundsException.
     */
    private val resolver = JoinedServers.Resolver { code ->
        val (host, port) = code.split(':')
        JoinedServers.Target(InetSocketAddress(host, port.toInt()), host, port.toInt())
    }

    /**
     * Binding port 0 makes the system pick an unused port; the socket closes when use ends, which
     * leaves the number for the server or a failing join.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Starts the stand-in server with the plug-in, advertising a realm, and waits for its status port. */
    private fun startServer(port: Int) {
        // The config must be in place before the process starts, because the plug-in reads it at
        // startup.
        val folder = Files.createDirectories(dir.resolve("server/plugins/NoAntiFeatures"))
        // These advertise values under elyby are exactly what the test later expects back as name,
        // motd and owner: Bob's realm, come in and bob.
        Files.writeString(folder.resolve("config.yml"), "elyby:\n  advertise:\n    name: Bob's realm\n    motd: come in\n    owner: bob\n")
        // Runs standin.PaperServer on the same Java as the tests, taking the classpath and the
        // plug-in jar from system properties. Output and errors both go to server.log.
        server = ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
            System.getProperty("standinClasspath"), "standin.PaperServer", "--plugin", System.getProperty("pluginJar"),
            "--port", port.toString())
            .directory(dir.resolve("server").toFile()).redirectErrorStream(true)
            .redirectOutput(dir.resolve("server.log").toFile()).start()
        // Tries a ping with protocol 765 and a 500 ms timeout every 100 ms, for up to 20 s. Once
        // time runs out or the process exits, check throws with the whole server log as its
        // message.
        val end = System.currentTimeMillis() + 20_000
        while (runCatching { StatusPing.ping(InetSocketAddress("localhost", port), "localhost", port, 765, 500) }.isFailure) {
            check(System.currentTimeMillis() < end && server!!.isAlive) { Files.readString(dir.resolve("server.log")) }
            Thread.sleep(100)
        }
    }

    private fun stopServer() {
        // Writes stop to the server's standard input and waits for it to exit, so a later refresh
        // finds the port closed.
        server?.outputStream?.apply { write("stop\n".toByteArray()); flush() }
        server?.waitFor()
    }

    /**
     * Makes sure the process ends even when a test fails before stopServer; after a clean stop,
     * destroy has nothing left to end.
     */
    @AfterEach
    fun close() {
        server?.destroy()
    }

    @Test
    fun `a joined server is listed from its status, answered as a Realm, shown offline and left`() {
        // The client's config sits apart from the server folder, so the test can read what join
        // and leave write to it.
        val config = dir.resolve("client/config.yml")
        ConfigManager.init(config, Environment(McVersion.parse("1.20.4"), Platform.CLIENT))
        val port = freePort()
        startServer(port)

        // Nothing listens on a second free port, so join throws, and the assertion below shows
        // that nothing was stored.
        assertThrows<IllegalArgumentException> { JoinedServers.join("localhost:${freePort()}", resolver, 765) }
        assertTrue(ConfigManager.config.realms.joined.isEmpty())
        // The stored entry takes its name from the realm block in the server's status, not from
        // the address.
        val joined = JoinedServers.join("localhost:$port", resolver, 765)
        assertEquals("Bob's realm", ConfigManager.config.realms.joined.single().name)
        assertTrue(Files.readString(config).contains("localhost:$port"))

        // The protocol passed decides compatibility: 765 gives true, and 764 in the next line
        // gives false.
        val entry = JoinedServers.refresh(resolver, 765, 3_000).single()
        assertEquals(listOf("Bob's realm", "come in", "bob", "1.20.4", true),
            listOf(entry.name, entry.motd, entry.owner, entry.version, entry.compatible))
        assertFalse(JoinedServers.refresh(resolver, 764, 3_000).single().compatible)

        // The list answer holds the entry; the join path, built from idFor, answers with the
        // address that was joined.
        val listing = JsonParser.parseString(RealmsJson.answer("worlds", listOf(entry), "1.20.4")).asJsonObject
        assertEquals("Bob's realm", listing.getAsJsonArray("servers").single().asJsonObject["name"].asString)
        val join = RealmsJson.answer("worlds/v1/${RealmsJson.idFor(entry)}/join/pc", listOf(entry), "1.20.4")
        assertEquals("localhost:$port", JsonParser.parseString(join).asJsonObject["address"].asString)

        stopServer()
        // After the server stops, refresh still returns the one entry, now with the motd Offline;
        // the timeout is 5 s here.
        assertEquals("Offline", JoinedServers.refresh(resolver, 765, 5_000).single().motd)

        // leave removes the entry by its key, both from the current list and from the config file.
        JoinedServers.leave(joined.key)
        assertTrue(JoinedServers.current().isEmpty())
        assertFalse(Files.readString(config).contains("localhost:$port"))
    }

    @Test
    fun `addresses are told from bare words`() {
        // Hosts, localhost, host:port and a bracketed IPv6 host with a port all count as
        // addresses; spaces, slashes, an empty string and a single bare word do not.
        assertTrue(listOf("localhost", "play.example.org", "host:25565", "[::1]:25565").all(JoinedServers::isAddress))
        assertFalse(listOf("myrealm", "a b.example", "", "host/path").any(JoinedServers::isAddress))
    }
}
