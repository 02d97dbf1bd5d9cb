/*
 * The plug-in's server jobs, started from its jar in the stand-in Paper server: first start and
 * restart, the console command, the secure-profile override, the status response and the chat
 * packets.
 */
package io.github.jalnotor.noantifeatures.paper

import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.event.PacketReceiveEvent
import com.github.retrooper.packetevents.protocol.chat.ChatType
import com.github.retrooper.packetevents.protocol.chat.ChatTypeDecoration
import com.github.retrooper.packetevents.protocol.chat.filter.FilterMask
import com.github.retrooper.packetevents.protocol.chat.filter.FilterMaskType
import com.github.retrooper.packetevents.protocol.chat.message.ChatMessage
import com.github.retrooper.packetevents.protocol.chat.message.ChatMessage_v1_19_1
import com.github.retrooper.packetevents.protocol.chat.message.ChatMessage_v1_19_3
import com.github.retrooper.packetevents.protocol.packettype.PacketType
import com.github.retrooper.packetevents.protocol.player.User
import com.github.retrooper.packetevents.util.crypto.SignatureData
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import com.github.retrooper.packetevents.wrapper.login.client.WrapperLoginClientLoginStart
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChatMessage
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSystemChatMessage
import io.github.jalnotor.noantifeatures.features.Features
import io.github.jalnotor.noantifeatures.realms.StatusPing
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.Style
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.net.InetSocketAddress
import java.nio.file.Files
import java.nio.file.Path
import java.util.BitSet

/**
 * Each test starts the plug-in in a fresh server under the TempDir. close stops it even when an
 * assertion fails.
 */
class NoAntiFeaturesPaperIT {
    @TempDir
    lateinit var dir: Path
    private val paper by lazy { StandInPaper(dir) }

    @AfterEach
    fun close() = paper.close()

    @Test
    fun `a first start writes the config and a restart keeps the admin's edits`() {
        // The first start has no config file, so the plug-in writes one with every Paper feature
        // at DEFAULT.
        paper.start()
        val text = Files.readString(paper.configFile)
        listOf("elyby_advertise", "server_strip_signatures", "server_no_secure_profile", "server_advertise_no_reports",
            "server_realm_info").forEach { assertTrue(text.contains("$it: DEFAULT"), text) }
        assertTrue(paper.logs.any { it.startsWith("Loaded config from ") })
        paper.stop()

        // Imitates an admin edit made while the server is stopped, then starts again.
        Files.writeString(paper.configFile, text.replace("server_realm_info: DEFAULT", "server_realm_info: OFF"))
        paper.start()
        // The value is kept and written back quoted. In YAML 1.1 a bare OFF would read as a
        // boolean.
        assertTrue(Files.readString(paper.configFile).contains("server_realm_info: 'OFF'"))
        assertFalse(Features.SERVER_REALM_INFO.isActive)
    }

    @Test
    fun `the console command answers, refuses players and completes words`() {
        val server = paper.start()
        server.dispatch(paper.console, "noantifeatures elyby status")
        server.dispatch(paper.console, "noantifeatures")
        server.dispatch(paper.console, "noantifeatures elyby bogus")
        // In order: the status answer, the usage for a bare command, and the longer usage for an
        // unknown elyby subcommand.
        assertEquals(listOf("No Ely.by account is linked.", "Usage: /noantifeatures elyby <link|unlink|status>",
            "Usage: /noantifeatures elyby link <user> <password> [totp] | unlink | status"), paper.console.messages)

        server.dispatch(paper.player, "noantifeatures elyby link bob secret")
        server.dispatch(paper.player, "noantifeatures elyby unlink")
        // Both link and unlink are refused for a player, so credentials are only typed at the
        // console.
        assertEquals(2, paper.player.messages.count { it.startsWith("For safety this only works from the server console") })

        assertEquals(listOf("elyby"), server.tabComplete(paper.console, "noantifeatures "))
        assertEquals(listOf("link", "unlink", "status"), server.tabComplete(paper.console, "noantifeatures elyby "))
        // Completion matches the typed prefix regardless of case: "UN" gives unlink.
        assertEquals(listOf("unlink"), server.tabComplete(paper.console, "noantifeatures elyby UN"))
    }

    @Test
    fun `server_no_secure_profile turns enforcement off while running, unless it is off`() {
        // The server starts with enforcement on, from its properties.
        val properties = paper.start(properties = "enforce-secure-profile=true\n").server.properties
        // The plug-in turns enforcement off within 1.5 s of start and logs why.
        assertTrue(paper.within(1_500) { !properties.enforceSecureProfile })
        assertTrue(paper.logs.contains("enforce-secure-profile is now off (server_no_secure_profile)"))
        paper.stop()
        // Stopping puts the server's own setting back.
        assertTrue(properties.enforceSecureProfile)

        val kept = paper.start(config = "features:\n  server_no_secure_profile: off\n").server.properties
        // within returns false: with the feature OFF, enforcement stays on for the whole 1.5 s.
        assertFalse(paper.within(1_500) { !kept.enforceSecureProfile })
    }

    @Test
    fun `the status response advertises no reports and the configured realm`() {
        // name, motd and owner are set but no address, and the status response still carries the
        // realm block.
        val advertise = "elyby:\n  advertise:\n    name: Bob's realm\n    motd: come in\n    owner: bob\n"
        var port = paper.start(config = advertise).statusPort
        val status = StatusPing.ping(InetSocketAddress("localhost", port), "localhost", port, 765, 3_000)
        // The status response claims chat reports are prevented and secure chat is not enforced.
        assertTrue(status["preventsChatReports"].asBoolean)
        assertFalse(status["enforcesSecureChat"].asBoolean)
        val realm = status.getAsJsonObject("noantifeatures").getAsJsonObject("realm")
        assertEquals(listOf("Bob's realm", "come in", "bob"), listOf("name", "motd", "owner").map { realm[it].asString })

        val off = "features:\n  server_advertise_no_reports: off\n  server_realm_info: off\n"
        port = paper.start(config = off).statusPort
        val plain = StatusPing.ping(InetSocketAddress("localhost", port), "localhost", port, 765, 3_000)
        // With both features off, neither key is added.
        assertFalse(plain.has("preventsChatReports") || plain.has("noantifeatures"))
    }

    private val received = mutableListOf<PacketWrapper>()
    /**
     * A user whose sent packets are collected in received after the plug-in's listeners have run.
     * A dropped packet never arrives.
     */
    private val user = User { received += it }
    /**
     * The plain chat type: the translation key chat.type.text with sender and content, and no
     * style.
     */
    private val text = ChatType(ChatTypeDecoration("chat.type.text", listOf(ChatTypeDecoration.Parameter.SENDER,
        ChatTypeDecoration.Parameter.CONTENT), Style.empty()))
    private val bound = ChatType.Bound(text, Component.text("bob"), null)

    /**
     * What the player should see: chat.type.text filled with the sender bob and the given content.
     */
    private fun shown(content: String) = Component.translatable("chat.type.text", Style.empty(), Component.text("bob"),
        Component.text(content))

    /** What the user is shown for a chat message sent to it, or null when nothing reaches it. */
    private fun send(message: ChatMessage): Any? {
        received.clear()
        user.sendPacket(WrapperPlayServerChatMessage(message))
        // A system chat packet yields its message. Any other single packet is returned as it is,
        // and none or several give null.
        return received.singleOrNull()?.let { (it as? WrapperPlayServerSystemChatMessage)?.message ?: it }
    }

    /**
     * A 1.19.3-format signed message with plain text, optional unsigned replacement content and an
     * optional filter mask.
     */
    private fun signed(plain: String, unsigned: String? = null, mask: FilterMask? = null) =
        ChatMessage_v1_19_3(plain, unsigned?.let(Component::text), mask, bound)

    @Test
    fun `signed chat reaches players as system chat with the shown text`() {
        paper.start()
        assertEquals(shown("hello"), send(signed("hello")))
        // Unsigned content, where present, is shown instead of the plain text.
        assertEquals(shown("edited"), send(signed("hello", unsigned = "edited")))
        // A fully filtered message is not sent at all.
        assertEquals(null, send(signed("hello", mask = FilterMask(FilterMaskType.FULLY_FILTERED, null))))
        val bits = BitSet().apply { set(1); set(2) }
        // Bits 1 and 2 mask the characters at those indexes: "hello" becomes "h##lo".
        assertEquals(shown("h##lo"), send(signed("hello", mask = FilterMask(FilterMaskType.PARTIALLY_FILTERED, bits))))
        // The older 1.19.1 format is turned into system chat as well.
        assertEquals(shown("old"), send(ChatMessage_v1_19_1(Component.text("old"), null, bound)))

        received.clear()
        // A player chat header packet is dropped entirely.
        user.sendPacket(PacketWrapper(PacketType.Play.Server.PLAYER_CHAT_HEADER))
        assertTrue(received.isEmpty())
    }

    @Test
    fun `with server_strip_signatures off chat passes unchanged`() {
        paper.start(config = "features:\n  server_strip_signatures: off\n")
        val message = signed("hello")
        // With the feature off, the very same ChatMessage arrives inside an ordinary chat packet.
        assertEquals(message, (send(message) as WrapperPlayServerChatMessage).message)
    }

    /**
     * Fires the receive event through PacketEvents' event manager, so the plug-in's listeners can
     * cancel or edit the packet.
     */
    private fun receive(packet: PacketWrapper): PacketReceiveEvent =
        PacketReceiveEvent(user, packet).also { PacketEvents.getAPI().eventManager.callEvent(it) }

    @Test
    fun `incoming signatures are dropped only while the server does not enforce secure profiles`() {
        val properties = paper.start(version = "1.19.2").server.properties
        assertTrue(paper.within(1_500) { !properties.enforceSecureProfile })
        // On 1.19.2 with enforcement off, chat session updates are cancelled.
        assertTrue(receive(PacketWrapper(PacketType.Play.Client.CHAT_SESSION_UPDATE)).isCancelled)
        val login = receive(WrapperLoginClientLoginStart(SignatureData(byteArrayOf(1))))
        // The login start packet loses its signature data.
        assertFalse((login.packet as WrapperLoginClientLoginStart).signatureData.isPresent)

        paper.start(version = "1.20.4")
        assertTrue(paper.within(1_500) { !paper.server!!.server.properties.enforceSecureProfile })
        val modern = receive(WrapperLoginClientLoginStart(SignatureData(byteArrayOf(1))))
        // On 1.20.4 the login start signature is kept.
        assertTrue((modern.packet as WrapperLoginClientLoginStart).signatureData.isPresent)

        // With the feature off, enforcement stays on and chat session updates pass.
        paper.start(config = "features:\n  server_no_secure_profile: off\n")
        assertFalse(receive(PacketWrapper(PacketType.Play.Client.CHAT_SESSION_UPDATE)).isCancelled)
    }
}
