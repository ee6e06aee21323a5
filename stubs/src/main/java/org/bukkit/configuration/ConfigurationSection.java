// Stand-in for the Paper API's org.bukkit.configuration.ConfigurationSection: a part of a
// configuration read by dotted paths (members the plug-in calls).
package org.bukkit.configuration;

public interface ConfigurationSection {
    /** Whether the path holds a value, here or in the defaults. */
    boolean contains(String path);

    /** The number at the path, 0 when missing or not a number. */
    double getDouble(String path);
}
