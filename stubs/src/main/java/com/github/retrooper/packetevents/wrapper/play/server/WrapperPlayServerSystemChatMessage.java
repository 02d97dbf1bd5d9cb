/* Stand-in for PacketEvents' WrapperPlayServerSystemChatMessage: unsigned chat shown as a system message. */
package com.github.retrooper.packetevents.wrapper.play.server;

import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import net.kyori.adventure.text.Component;

/**
 * Has no event constructor and no overlay getter, unlike PacketEvents' wrapper.
 */
public final class WrapperPlayServerSystemChatMessage extends PacketWrapper {
    private final boolean overlay;
    private final Component message;

    public WrapperPlayServerSystemChatMessage(boolean overlay, Component message) {
        super(PacketType.Play.Server.SYSTEM_CHAT_MESSAGE);
        this.overlay = overlay;
        this.message = message;
    }

    public Component getMessage() {
        return message;
    }
}
