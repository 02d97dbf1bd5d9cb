/* Stand-in for the Minecraft dedicated server object that Paper's server wraps: it holds the properties. */
package net.minecraft.server.dedicated;

public final class DedicatedServer {
    private final DedicatedServerProperties properties;

    public DedicatedServer(DedicatedServerProperties properties) {
        this.properties = properties;
    }

    public DedicatedServerProperties getProperties() {
        return properties;
    }
}
