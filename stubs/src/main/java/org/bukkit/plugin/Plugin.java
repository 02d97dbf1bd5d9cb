/* Stand-in for Bukkit's org.bukkit.plugin.Plugin: the members the plug-in calls. */
package org.bukkit.plugin;

import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    Logger getLogger();
}
