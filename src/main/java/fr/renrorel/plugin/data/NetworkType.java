/*
 * Describes one network type with an internal name, a display label, an integer range, a speed and
 * a shadow unit value. All are set once in the constructor, and the class has only getters.
 */
package fr.renrorel.plugin.data;

public class NetworkType {
    private String name;
    private String label;
    private int range;
    private double speed;
    private double shadowUnit;

    public NetworkType(String name, String label, int range, double speed, double shadowUnit) {
        this.name = name;
        this.label = label;
        this.range = range;
        this.speed = speed;
        this.shadowUnit = shadowUnit;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public int getRange() {
        return range;
    }

    public double getSpeed() {
        return speed;
    }

    public double getShadowUnit() {
        return shadowUnit;
    }
}
