/* Stand-in for PacketEvents' FilterMask: the filter type and, when partial, the flagged characters. */
package com.github.retrooper.packetevents.protocol.chat.filter;

import java.util.BitSet;

public final class FilterMask {
    private final FilterMaskType type;
    private final BitSet mask;

    public FilterMask(FilterMaskType type, BitSet mask) {
        this.type = type;
        this.mask = mask;
    }

    public FilterMaskType getType() {
        return type;
    }

    public BitSet getMask() {
        return mask;
    }
}
