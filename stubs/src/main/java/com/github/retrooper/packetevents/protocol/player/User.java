/*
 * Stand-in for PacketEvents' User: one player's connection. A packet sent to it passes the send
 * listeners, as on the wire, and what they let through reaches the connection.
 */
package com.github.retrooper.packetevents.protocol.player;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.event.PacketSendEvent;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import java.util.function.Consumer;

public final class User {
    private final Consumer<PacketWrapper> connection;

    public User(Consumer<PacketWrapper> connection) {
        this.connection = connection;
    }

    public void sendPacket(PacketWrapper packet) {
        PacketSendEvent event = new PacketSendEvent(this, packet);
        PacketEvents.getAPI().getEventManager().callEvent(event);
        if (!event.isCancelled()) connection.accept(event.getPacket());
    }
}
