package fr.renrorel.plugin.core;

import org.bukkit.Location;

/**
 * One network emitter of a given type on a site block. It starts active and working; a failure
 * marks it broken until it is repaired.
 */
public class Transmitter {
    private final String type;
    private final Location location;
    private boolean active;
    private boolean broken;

    public Transmitter(String type, Location location) {
        this.type = type;
        this.location = location;
        this.active = true;
        this.broken = false;
    }

    public String getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isBroken() {
        return broken;
    }

    public void setBroken(boolean broken) {
        this.broken = broken;
    }
}
