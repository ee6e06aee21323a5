// Stand-in for the Paper API's io.papermc.paper.plugin.configuration.PluginMeta (members the plug-in calls)
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {
    String getVersion();
}
