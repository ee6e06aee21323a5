// Stand-in for the Paper API's org.bukkit.plugin.PluginDescriptionFile: a plug-in's name and version from plugin.yml
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public class PluginDescriptionFile implements PluginMeta {
    private final String name;
    private final String version;

    public PluginDescriptionFile(String name, String version) {
        this.name = name;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getVersion() {
        return version;
    }

    /** "Name vVersion", as the server logs it. */
    public String getFullName() {
        return name + " v" + version;
    }
}
