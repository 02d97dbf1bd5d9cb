/* Stand-in for PacketEvents' PacketTypeCommon: any packet type. */
package com.github.retrooper.packetevents.protocol.packettype;

public interface PacketTypeCommon {
}
