/* Stand-in for PacketEvents' PacketListenerPriority: the priority the plug-in registers at. */
package com.github.retrooper.packetevents.event;

public enum PacketListenerPriority {
    NORMAL
}
