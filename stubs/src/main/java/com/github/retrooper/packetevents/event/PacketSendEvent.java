/* Stand-in for PacketEvents' PacketSendEvent: a packet the server sends to a user. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class PacketSendEvent extends ProtocolPacketEvent {
    public PacketSendEvent(User user, PacketWrapper packet) {
        super(user, packet);
    }
}
