// Stand-in for the Paper API's org.bukkit.plugin.PluginManager (members the plug-in calls)
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    Plugin getPlugin(String name);

    boolean isPluginEnabled(String name);

    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
