/* Stand-in for PacketEvents' entry point: the API that the server installs and plug-ins ask for. */
package com.github.retrooper.packetevents;

public final class PacketEvents {
    private static volatile PacketEventsAPI api;

    private PacketEvents() {
    }

    public static PacketEventsAPI getAPI() {
        return api;
    }

    public static void setAPI(PacketEventsAPI value) {
        api = value;
    }
}
