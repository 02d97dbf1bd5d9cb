/* Stand-in for PacketEvents' ChatMessage_v1_19_1: signed content and optional unsigned content. */
package com.github.retrooper.packetevents.protocol.chat.message;

import com.github.retrooper.packetevents.protocol.chat.ChatType;
import net.kyori.adventure.text.Component;

/**
 * Keeps only content and formatting; PacketEvents' class also holds the sender and signature.
 */
public final class ChatMessage_v1_19_1 extends ChatMessage {
    private final Component chatContent;
    private final Component unsignedChatContent;

    public ChatMessage_v1_19_1(Component chatContent, Component unsignedChatContent, ChatType.Bound chatFormatting) {
        super(chatFormatting);
        this.chatContent = chatContent;
        this.unsignedChatContent = unsignedChatContent;
    }

    public Component getChatContent() {
        return chatContent;
    }

    public Component getUnsignedChatContent() {
        return unsignedChatContent;
    }
}
