/*
 * Registration happens in the constructor, so building a hook attaches the listener at once;
 * unregister removes it with the handle that registerListener returned.
 */
package io.github.jalnotor.noantifeatures.paper.chat

import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.event.PacketListener
import com.github.retrooper.packetevents.event.PacketListenerPriority

/**
 * Registers a packet listener with PacketEvents at normal priority, and unregisters it again.
 */
internal class PacketEventsHook(listener: PacketListener) {
    private val registered =
        PacketEvents.getAPI().eventManager.registerListener(listener, PacketListenerPriority.NORMAL)

    fun unregister() {
        PacketEvents.getAPI().eventManager.unregisterListener(registered)
    }
}
