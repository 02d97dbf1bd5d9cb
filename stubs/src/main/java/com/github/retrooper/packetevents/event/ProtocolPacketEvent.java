/*
 * Stand-in for PacketEvents' ProtocolPacketEvent: one packet to or from a user. A wrapper made from
 * the event reads its packet; once the event is marked for re-encoding, the last such wrapper is
 * the packet that goes on.
 */
package com.github.retrooper.packetevents.event;

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;

public abstract class ProtocolPacketEvent {
    private final User user;
    private final PacketWrapper packet;
    private PacketWrapper lastUsedWrapper;
    private boolean reEncode;
    private boolean cancelled;

    protected ProtocolPacketEvent(User user, PacketWrapper packet) {
        this.user = user;
        this.packet = packet;
    }

    public User getUser() {
        return user;
    }

    public PacketTypeCommon getPacketType() {
        return packet.getPacketType();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    public void markForReEncode(boolean reEncode) {
        this.reEncode = reEncode;
    }

    public void setLastUsedWrapper(PacketWrapper wrapper) {
        this.lastUsedWrapper = wrapper;
    }

    /** The packet as it goes on: the changed wrapper once re-encoding is asked for. */
    public PacketWrapper getPacket() {
        return reEncode && lastUsedWrapper != null ? lastUsedWrapper : packet;
    }
}
