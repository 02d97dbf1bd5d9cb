/* Stand-in for Paper's org.bukkit.Server: the members the plug-in calls. */
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getBukkitVersion();

    String getMinecraftVersion();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    boolean isEnforcingSecureProfiles();
}
