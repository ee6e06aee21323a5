// Stand-in for the BlueMap API's de.bluecolored.bluemap.api.markers.ShapeMarker: a flat polygon
// drawn at one height.
package de.bluecolored.bluemap.api.markers;

import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

public class ShapeMarker extends Marker {
    private final Shape shape;
    private final float shapeY;
    /**
     * This stub leaves both colours null until they are set; BlueMap's ShapeMarker starts with a
     * default line colour and a translucent fill colour instead.
     */
    private final Color fillColor;
    private final Color lineColor;
    private final boolean depthTestEnabled;

    private ShapeMarker(Builder b) {
        super(b.label);
        this.shape = b.shape;
        this.shapeY = b.shapeY;
        this.fillColor = b.fillColor;
        this.lineColor = b.lineColor;
        this.depthTestEnabled = b.depthTestEnabled;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Shape getShape() {
        return shape;
    }

    public float getShapeY() {
        return shapeY;
    }

    /** Null when not set. */
    public Color getFillColor() {
        return fillColor;
    }

    /** Null when not set. */
    public Color getLineColor() {
        return lineColor;
    }

    public boolean isDepthTestEnabled() {
        return depthTestEnabled;
    }

    public static class Builder {
        private String label;
        private Shape shape;
        private float shapeY;
        private Color fillColor;
        private Color lineColor;
        private boolean depthTestEnabled = true;

        public Builder shape(Shape shape, float y) {
            this.shape = shape;
            this.shapeY = y;
            return this;
        }

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder fillColor(Color color) {
            this.fillColor = color;
            return this;
        }

        public Builder lineColor(Color color) {
            this.lineColor = color;
            return this;
        }

        public Builder depthTestEnabled(boolean enabled) {
            this.depthTestEnabled = enabled;
            return this;
        }

        public ShapeMarker build() {
            if (label == null || shape == null) {
                throw new IllegalStateException("A shape marker needs a label and a shape");
            }
            return new ShapeMarker(this);
        }
    }
}
