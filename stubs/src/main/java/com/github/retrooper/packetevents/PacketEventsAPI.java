/* Stand-in for PacketEvents' API object: the server's version and the packet event manager. */
package com.github.retrooper.packetevents;

import com.github.retrooper.packetevents.event.EventManager;
import com.github.retrooper.packetevents.manager.server.ServerManager;

public final class PacketEventsAPI {
    private final ServerManager serverManager;
    private final EventManager eventManager = new EventManager();

    public PacketEventsAPI(ServerManager serverManager) {
        this.serverManager = serverManager;
    }

    public ServerManager getServerManager() {
        return serverManager;
    }

    public EventManager getEventManager() {
        return eventManager;
    }
}
