/* Stand-in for PacketEvents' EventManager: keeps the listeners and hands each packet event to them. */
package com.github.retrooper.packetevents.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {
    private final List<PacketListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Ignores the priority and calls listeners in registration order; PacketEvents orders them by
     * priority.
     */
    public PacketListener registerListener(PacketListener listener, PacketListenerPriority priority) {
        listeners.add(listener);
        return listener;
    }

    public void unregisterListener(PacketListener listener) {
        listeners.remove(listener);
    }

    public void callEvent(ProtocolPacketEvent event) {
        for (PacketListener listener : listeners) {
            if (event instanceof PacketSendEvent send) listener.onPacketSend(send);
            else listener.onPacketReceive((PacketReceiveEvent) event);
        }
    }
}
