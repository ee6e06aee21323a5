// Stand-in for the BlueMap API's de.bluecolored.bluemap.api.markers.Marker: something drawn on a map.
package de.bluecolored.bluemap.api.markers;

public abstract class Marker {
    private final String label;

    protected Marker(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
