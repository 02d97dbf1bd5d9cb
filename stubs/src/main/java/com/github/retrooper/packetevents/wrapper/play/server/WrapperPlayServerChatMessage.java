/* Stand-in for PacketEvents' WrapperPlayServerChatMessage: a signed player chat message. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.protocol.chat.message.ChatMessage;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class WrapperPlayServerChatMessage extends PacketWrapper {
    private final ChatMessage message;

    public WrapperPlayServerChatMessage(ChatMessage message) {
        super(PacketType.Play.Server.CHAT_MESSAGE);
        this.message = message;
    }

    /**
     * Reuses the event's ChatMessage object; PacketEvents decodes a new one from the packet's
     * bytes.
     */
    public WrapperPlayServerChatMessage(PacketSendEvent event) {
        super(event);
        this.message = ((WrapperPlayServerChatMessage) event.getPacket()).message;
    }

    public ChatMessage getMessage() {
        return message;
    }
}
