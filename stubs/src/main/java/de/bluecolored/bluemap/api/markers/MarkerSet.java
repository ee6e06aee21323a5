// Stand-in for the BlueMap API's de.bluecolored.bluemap.api.markers.MarkerSet: a named group of
// markers that map viewers can toggle.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MarkerSet {
    private final String label;
    private final boolean defaultHidden;
    private final Map<String, Marker> markers = new ConcurrentHashMap<>();

    /**
     * This stub's constructor is private and its fields are final, so a set can be made only
     * through the builder and never relabelled; BlueMap's MarkerSet also has public constructors
     * and setters.
     */
    private MarkerSet(String label, boolean defaultHidden) {
        this.label = label;
        this.defaultHidden = defaultHidden;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getLabel() {
        return label;
    }

    public boolean isDefaultHidden() {
        return defaultHidden;
    }

    /** The markers by id; a live, thread-safe map. */
    public Map<String, Marker> getMarkers() {
        return markers;
    }

    public static class Builder {
        private String label;
        private boolean defaultHidden;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder defaultHidden(boolean defaultHidden) {
            this.defaultHidden = defaultHidden;
            return this;
        }

        public MarkerSet build() {
            if (label == null) {
                throw new IllegalStateException("A marker set needs a label");
            }
            return new MarkerSet(label, defaultHidden);
        }
    }
}
