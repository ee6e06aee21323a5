// Stand-in for the BlueMap API's de.bluecolored.bluemap.api.math.Color: an RGB colour with opacity.
package de.bluecolored.bluemap.api.math;

public class Color {
    private final int red;
    private final int green;
    private final int blue;
    private final float alpha;

    /** Channels 0-255, alpha 0-1. */
    public Color(int red, int green, int blue, float alpha) {
        if ((red | green | blue) < 0 || red > 255 || green > 255 || blue > 255 || alpha < 0f || alpha > 1f) {
            throw new IllegalArgumentException("Colour out of range: " + red + "," + green + "," + blue + "," + alpha);
        }
        this.red = red;
        this.green = green;
        this.blue = blue;
        this.alpha = alpha;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public float getAlpha() {
        return alpha;
    }
}
