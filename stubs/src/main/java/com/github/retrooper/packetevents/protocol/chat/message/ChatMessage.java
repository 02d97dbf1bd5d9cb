/* Stand-in for PacketEvents' ChatMessage: a player chat message with its chat type. */
package com.github.retrooper.packetevents.protocol.chat.message;

import com.github.retrooper.packetevents.protocol.chat.ChatType;

public abstract class ChatMessage {
    private final ChatType.Bound chatFormatting;

    protected ChatMessage(ChatType.Bound chatFormatting) {
        this.chatFormatting = chatFormatting;
    }

    public ChatType.Bound getChatFormatting() {
        return chatFormatting;
    }
}
