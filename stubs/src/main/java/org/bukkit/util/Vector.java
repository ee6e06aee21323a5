// Stand-in for the Paper API's org.bukkit.util.Vector: a mutable 3D vector (members the plug-in calls).
package org.bukkit.util;

public class Vector {
    private double x;
    private double y;
    private double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /** Subtracts the other vector from this one and returns this one. */
    public Vector subtract(Vector other) {
        x -= other.x;
        y -= other.y;
        z -= other.z;
        return this;
    }

    /** Scales this vector to length 1 and returns it. */
    public Vector normalize() {
        double length = Math.sqrt(x * x + y * y + z * z);
        x /= length;
        y /= length;
        z /= length;
        return this;
    }
}
