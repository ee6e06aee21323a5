// Stand-in for the Paper API's org.bukkit.plugin.Plugin (members the plug-in and bStats call)
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    boolean isEnabled();

    PluginDescriptionFile getDescription();
}
