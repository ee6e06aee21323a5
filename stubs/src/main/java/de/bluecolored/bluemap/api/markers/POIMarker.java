// Stand-in for the BlueMap API's de.bluecolored.bluemap.api.markers.POIMarker: a point of interest
// shown as an icon.
package de.bluecolored.bluemap.api.markers;

public class POIMarker extends Marker {
    private final double[] position;
    private final String iconAddress;

    private POIMarker(String label, double[] position, String iconAddress) {
        super(label);
        this.position = position;
        this.iconAddress = iconAddress;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** {x, y, z}. */
    public double[] getPosition() {
        return position.clone();
    }

    /** The icon image's address; null for the default icon. */
    public String getIconAddress() {
        return iconAddress;
    }

    public static class Builder {
        private String label;
        private double[] position;
        private String iconAddress;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder position(double x, double y, double z) {
            this.position = new double[] {x, y, z};
            return this;
        }

        /** The anchor (the icon's pixel put on the position) only matters for drawing, which this stand-in does not do. */
        public Builder icon(String address, int anchorX, int anchorY) {
            this.iconAddress = address;
            return this;
        }

        public POIMarker build() {
            if (label == null || position == null) {
                throw new IllegalStateException("A POI marker needs a label and a position");
            }
            return new POIMarker(label, position, iconAddress);
        }
    }
}
