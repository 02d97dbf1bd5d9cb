/*
 * Stand-in for the Minecraft server's DedicatedServerProperties: the enforce-secure-profile setting
 * read from server.properties, true when absent as on a new server.
 */
package net.minecraft.server.dedicated;

import java.util.Properties;

public final class DedicatedServerProperties {
    public boolean enforceSecureProfile;

    public DedicatedServerProperties(Properties properties) {
        enforceSecureProfile = Boolean.parseBoolean(properties.getProperty("enforce-secure-profile", "true"));
    }
}
