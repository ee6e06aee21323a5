/*
 * Wraps a map of network types keyed by string. The map is stored as passed, so later changes to
 * it show through.
 */
package fr.renrorel.plugin.data;

import java.util.Map;

public class NetworkConfig {
    private Map<String, NetworkType> types;

    public NetworkConfig(Map<String, NetworkType> types) {
        this.types = types;
    }

    public Map<String, NetworkType> getTypes() {
        return types;
    }

    public void setTypes(Map<String, NetworkType> types) {
        this.types = types;
    }
}
