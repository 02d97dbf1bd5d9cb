/*
 * Starts and stops the chat features as a pair. enable always starts the secure-profile override
 * and then registers the packet listener only when the conditions hold. disable undoes both in
 * reverse order. The listener gets enforcing as a callback, so it asks again on each packet
 * instead of keeping a value fixed at enable time.
 */
package io.github.jalnotor.noantifeatures.paper.chat

import io.github.jalnotor.noantifeatures.features.Features
import org.bukkit.plugin.Plugin

/**
 * Owns the chat work: the [SecureProfileOverride] keeps the `enforce-secure-profile` setting where
 * the admin wants it, and the [ChatPacketListener] (via PacketEvents) strips signatures from chat
 * and advertises no-reports support.
 *
 * PacketEvents is optional: the listener is only registered when a packet feature is available and
 * PacketEvents is enabled; otherwise a warning names the features that need it.
 */
internal class ServerChatFeatures(private val plugin: Plugin) {
    private val secureProfile = SecureProfileOverride(plugin)
    private var packets: PacketEventsHook? = null

    fun enable() {
        secureProfile.start()

        val packetFeatures = listOf(Features.SERVER_STRIP_SIGNATURES, Features.SERVER_ADVERTISE_NO_REPORTS)
            .filter { it.isAvailable(Features.environment) }
        if (packetFeatures.isEmpty()) return
        if (!plugin.server.pluginManager.isPluginEnabled(PACKETEVENTS)) {
            plugin.logger.warning("Install the PacketEvents plugin to use ${packetFeatures.joinToString()}")
            return
        }
        packets = PacketEventsHook(ChatPacketListener { enforcing() })
    }

    fun disable() {
        packets?.unregister()
        packets = null
        secureProfile.stop()
    }

    // Asked by ChatPacketListener: the server's own getter where it exists, else the reflective value.
    private fun enforcing(): Boolean = try {
        plugin.server.isEnforcingSecureProfiles
    } catch (e: NoSuchMethodError) {
        secureProfile.enforcing()
    }

    private companion object {
        const val PACKETEVENTS = "packetevents"
    }
}
