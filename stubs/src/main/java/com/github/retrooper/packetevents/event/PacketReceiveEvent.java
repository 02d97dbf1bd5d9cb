/* Stand-in for PacketEvents' PacketReceiveEvent: a packet the server receives from a user. */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public final class PacketReceiveEvent extends ProtocolPacketEvent {
    public PacketReceiveEvent(User user, PacketWrapper packet) {
        super(user, packet);
    }
}
