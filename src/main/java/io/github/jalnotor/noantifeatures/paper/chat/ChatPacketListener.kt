/*
 * Rewrites chat and status packets in both directions according to the Features flags, which are
 * read on every packet so a toggle takes effect without re-registering. Outgoing signed chat goes
 * through sendAsSystem, which builds the shown text with filtered and decorate, and status
 * responses go through advertise. Incoming session updates and legacy login signatures are dropped
 * only when dropIncomingSignatures holds. That check combines the strip flag with the enforcing
 * callback given by the owner.
 */
package io.github.jalnotor.noantifeatures.paper.chat

import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.event.PacketListener
import com.github.retrooper.packetevents.event.PacketReceiveEvent
import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.manager.server.ServerVersion
import com.github.retrooper.packetevents.protocol.chat.ChatType
import com.github.retrooper.packetevents.protocol.chat.filter.FilterMask
import com.github.retrooper.packetevents.protocol.chat.filter.FilterMaskType
import com.github.retrooper.packetevents.protocol.chat.message.ChatMessage_v1_19_1
import com.github.retrooper.packetevents.protocol.chat.message.ChatMessage_v1_19_3
import com.github.retrooper.packetevents.protocol.packettype.PacketType
import com.github.retrooper.packetevents.wrapper.login.client.WrapperLoginClientLoginStart
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerChatMessage
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSystemChatMessage
import com.github.retrooper.packetevents.wrapper.status.server.WrapperStatusServerResponse

import io.github.jalnotor.noantifeatures.features.Features
import io.github.jalnotor.noantifeatures.realms.RealmStatus

import net.kyori.adventure.text.Component

/**
 * The packet side of the chat features.
 *
 * Strip: signed player chat packets (1.19.1 and 1.19.3+ formats) are cancelled and re-sent to the
 * player as system chat with the same decorated content, and the `PlayerChatHeader` packet is
 * cancelled. Incoming chat session updates are dropped while the server isn't enforcing secure
 * profiles.
 *
 * Advertise: the status response gains `preventsChatReports` and `enforcesSecureChat` fields, and
 * optionally a `noantifeatures` block with realm info.
 *
 * On 1.19.1-1.19.2 ([legacyChat]) the login start packet carries a signature; once the effective
 * enforcement is off, that signature is stripped from incoming logins too.
 */
internal class ChatPacketListener(
    private val enforcing: () -> Boolean,
) : PacketListener {
    // Version checks once -- this runs for every packet.
    private val legacyChat = PacketEvents.getAPI().serverManager.version.let {
        // True only for 1.19.1 and 1.19.2: for example 1.19 fails the first check and 1.19.3 fails
        // isOlderThan.
        it.isNewerThanOrEquals(ServerVersion.V_1_19_1) && it.isOlderThan(ServerVersion.V_1_19_3)
    }

    override fun onPacketSend(event: PacketSendEvent) {
        when (event.packetType) {
            PacketType.Play.Server.CHAT_MESSAGE -> {
                // Cancelling happens inside sendAsSystem after the format check, so a packet in a
                // format it can't convert is sent unchanged.
                if (Features.SERVER_STRIP_SIGNATURES.isActive) sendAsSystem(event)
            }
            PacketType.Play.Server.PLAYER_CHAT_HEADER -> {
                if (Features.SERVER_STRIP_SIGNATURES.isActive) event.isCancelled = true
            }
            PacketType.Status.Server.RESPONSE -> {
                // Either flag is enough to enter advertise, which checks each flag again so only
                // the active feature's fields are added.
                if (Features.SERVER_ADVERTISE_NO_REPORTS.isActive ||
                    Features.SERVER_REALM_INFO.isActive
                ) advertise(event)
            }
            else -> return
        }
    }

    override fun onPacketReceive(event: PacketReceiveEvent) {
        when (event.packetType) {
            // Drop the player's chat session update so their chat is never treated as signed.
            PacketType.Play.Client.CHAT_SESSION_UPDATE -> {
                if (dropIncomingSignatures()) event.isCancelled = true
            }
            // Only on 1.19.1-1.19.2, where the login start carries a signature.
            PacketType.Login.Client.LOGIN_START -> {
                if (legacyChat && dropIncomingSignatures()) dropLoginKey(event)
            }
            else -> return
        }
    }

    /**
     * Both incoming drops need the strip feature active and the server not enforcing; while it
     * enforces, session updates and login signatures pass through untouched.
     */
    private fun dropIncomingSignatures() = Features.SERVER_STRIP_SIGNATURES.isActive && !enforcing()

    private fun sendAsSystem(event: PacketSendEvent) {
        val wrapper = WrapperPlayServerChatMessage(event)
        // The 1.19.3+ format prefers unsigned content and otherwise uses the plain text after the
        // filter mask; a null result means the message was fully filtered.
        val text = when (val message = wrapper.message) {
            is ChatMessage_v1_19_3 -> {
                val content = message.unsignedChatContent.orElse(null)
                    ?: filtered(message.plainContent, message.filterMask)
                content?.let { decorate(it, message.chatFormatting) }
            }
            is ChatMessage_v1_19_1 -> {
                val content = message.unsignedChatContent ?: message.chatContent
                decorate(content, message.chatFormatting)
            }
            else -> return // other message formats are left alone
        }
        // The packet is cancelled even when text is null, so a fully filtered message is hidden
        // instead of being sent as signed chat.
        event.isCancelled = true
        // The replacement goes straight to this packet's user; false selects normal chat display
        // rather than the overlay.
        text?.let { event.user.sendPacket(WrapperPlayServerSystemChatMessage(false, it)) }
    }

    /**
     * Applies the chat type's decoration to the content with the bound type's parameters, so the
     * system message keeps the look of the player chat it replaces.
     */
    private fun decorate(content: Component, chatType: ChatType.Bound) =
        chatType.type.chatDecoration.decorate(content, chatType)

    // Filter mask: PASS_THROUGH and null are untouched, FULLY_FILTERED drops the message,
    // PARTIALLY_FILTERED replaces each flagged character with '#'.
    private fun filtered(plain: String, mask: FilterMask?): Component? = when (mask?.type) {
        null, FilterMaskType.PASS_THROUGH -> Component.text(plain)
        FilterMaskType.FULLY_FILTERED -> null
        FilterMaskType.PARTIALLY_FILTERED -> {
            // Example: plain "hello" with bits 1 and 2 set becomes "h##lo"; the result always has
            // the input's length.
            val bits = mask.mask
            Component.text(String(CharArray(plain.length) { i -> if (bits.get(i)) '#' else plain[i] }))
        }
    }

    private fun advertise(event: PacketSendEvent) {
        val wrapper = WrapperStatusServerResponse(event)
        val status = wrapper.component
        if (Features.SERVER_ADVERTISE_NO_REPORTS.isActive) {
            status.addProperty("preventsChatReports", true)
            // enforcesSecureChat is always advertised as false, whatever the server's actual
            // setting.
            status.addProperty("enforcesSecureChat", false)
        }
        // Realm info rides the same status response.
        if (Features.SERVER_REALM_INFO.isActive) status.add("noantifeatures", RealmStatus.block())
        // The status object is edited and written back; markForReEncode makes PacketEvents
        // serialize the changed wrapper instead of the original bytes.
        wrapper.component = status
        event.markForReEncode(true)
    }

    // Drop the signature the client attached to its LoginStart. Only ever called on
    // 1.19.1-1.19.2, where signatureData exists.
    private fun dropLoginKey(event: PacketReceiveEvent) {
        val login = WrapperLoginClientLoginStart(event)
        // With no signature there is nothing to strip, and returning here skips a needless
        // re-encode.
        if (!login.signatureData.isPresent) return
        login.signatureData = null
        event.markForReEncode(true)
    }
}
