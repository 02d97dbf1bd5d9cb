/* Stand-in for PacketEvents' ChatMessage_v1_19_3: plain content, optional unsigned content and a filter mask. */
package com.github.retrooper.packetevents.protocol.chat.message;

import com.github.retrooper.packetevents.protocol.chat.ChatType;
import com.github.retrooper.packetevents.protocol.chat.filter.FilterMask;
import java.util.Optional;
import net.kyori.adventure.text.Component;

/**
 * Keeps only content, filter mask and formatting; PacketEvents' class also holds the sender, the
 * signature and the last-seen messages.
 */
public final class ChatMessage_v1_19_3 extends ChatMessage {
    private final String plainContent;
    private final Component unsignedChatContent;
    private final FilterMask filterMask;

    public ChatMessage_v1_19_3(String plainContent, Component unsignedChatContent, FilterMask filterMask,
                               ChatType.Bound chatFormatting) {
        super(chatFormatting);
        this.plainContent = plainContent;
        this.unsignedChatContent = unsignedChatContent;
        this.filterMask = filterMask;
    }

    public String getPlainContent() {
        return plainContent;
    }

    public Optional<Component> getUnsignedChatContent() {
        return Optional.ofNullable(unsignedChatContent);
    }

    public FilterMask getFilterMask() {
        return filterMask;
    }
}
