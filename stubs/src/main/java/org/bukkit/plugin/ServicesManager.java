// Stand-in for the Paper API's org.bukkit.plugin.ServicesManager (members the plug-in calls)
package org.bukkit.plugin;

public interface ServicesManager {
    /** Null when no plug-in provides the service. */
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
