/*
 * Stand-in for PacketEvents' PacketWrapper: a packet of a type. One made from an event reads the
 * event's packet and becomes the event's last used wrapper.
 */
package com.github.retrooper.packetevents.wrapper;

import com.github.retrooper.packetevents.event.ProtocolPacketEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;

public class PacketWrapper {
    private final PacketTypeCommon packetType;

    public PacketWrapper(PacketTypeCommon packetType) {
        this.packetType = packetType;
    }

    protected PacketWrapper(ProtocolPacketEvent event) {
        this.packetType = event.getPacketType();
        event.setLastUsedWrapper(this);
    }

    public PacketTypeCommon getPacketType() {
        return packetType;
    }
}
