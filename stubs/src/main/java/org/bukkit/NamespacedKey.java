// Stand-in for the Paper API's org.bukkit.NamespacedKey: a "namespace:key" name owned by a plug-in.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.Plugin;

public final class NamespacedKey {
    private final String namespace;
    private final String key;

    public NamespacedKey(Plugin plugin, String key) {
        this.namespace = plugin.getName().toLowerCase(Locale.ROOT);
        // Unlike Paper, the key is neither lowercased nor checked for invalid characters.
        this.key = key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NamespacedKey other && namespace.equals(other.namespace) && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
