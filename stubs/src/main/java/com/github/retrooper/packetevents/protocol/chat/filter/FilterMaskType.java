/* Stand-in for PacketEvents' FilterMaskType: how much of a chat message the server filtered. */
package com.github.retrooper.packetevents.protocol.chat.filter;

public enum FilterMaskType { PASS_THROUGH, FULLY_FILTERED, PARTIALLY_FILTERED }
