/* Stand-in for PacketEvents' PacketListener: told of each packet going out and coming in. */
package com.github.retrooper.packetevents.event;

public interface PacketListener {
    default void onPacketSend(PacketSendEvent event) {
    }

    default void onPacketReceive(PacketReceiveEvent event) {
    }
}
