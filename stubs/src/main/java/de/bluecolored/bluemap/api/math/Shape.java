// Stand-in for the BlueMap API's de.bluecolored.bluemap.api.math.Shape: a polygon in the x/z plane.
package de.bluecolored.bluemap.api.math;

public class Shape {
    /** Points as {x, z}. */
    private final double[][] points;

    private Shape(double[][] points) {
        this.points = points;
    }

    /** A regular polygon of pointCount corners on the circle, starting at angle 0 (+x). */
    public static Shape createCircle(double centerX, double centerZ, double radius, int pointCount) {
        if (pointCount < 3) {
            throw new IllegalArgumentException("A circle needs at least 3 points");
        }
        double[][] points = new double[pointCount][];
        for (int i = 0; i < pointCount; i++) {
            double angle = 2 * Math.PI * i / pointCount;
            points[i] = new double[] {centerX + radius * Math.cos(angle), centerZ + radius * Math.sin(angle)};
        }
        return new Shape(points);
    }

    /** A copy of the corners, each as {x, z}. */
    public double[][] getPoints() {
        double[][] copy = new double[points.length][];
        for (int i = 0; i < points.length; i++) {
            copy[i] = points[i].clone();
        }
        return copy;
    }
}
