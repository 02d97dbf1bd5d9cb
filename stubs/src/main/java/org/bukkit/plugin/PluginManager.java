/* Stand-in for Bukkit's org.bukkit.plugin.PluginManager: the member the plug-in calls. */
package org.bukkit.plugin;

public interface PluginManager {
    boolean isPluginEnabled(String name);
}
