/*
 * Holds one antenna site: its id, location, owner and optional custom name, plus the transmitters
 * placed there, grouped by carrier UUID.
 */
package fr.renrorel.plugin.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;

public class AntennaSite {
    private final String id;
    private final Location location;
    private final UUID owner;
    /**
     * Keyed by carrier UUID, and each list keeps that carrier's transmitters in insertion order.
     * The getter returns this live map, so changes made through it alter the site.
     */
    private final Map<UUID, List<Transmitter>> carrierTransmitters;
    private String name; // Custom name for the site

    public AntennaSite(String id, Location location, UUID owner) {
        this.id = id;
        this.location = location;
        this.owner = owner;
        this.carrierTransmitters = new HashMap<>();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public Location getLocation() {
        return location;
    }

    public UUID getOwner() {
        return owner;
    }

    public Map<UUID, List<Transmitter>> getCarrierTransmitters() {
        return carrierTransmitters;
    }

    public void addTransmitter(UUID carrierId, Transmitter transmitter) {
        carrierTransmitters.computeIfAbsent(carrierId, k -> new ArrayList<>()).add(transmitter);
    }

    /**
     * An unknown carrier gets a fresh empty list that is not stored, so adding to it registers
     * nothing; addTransmitter is what creates the stored list.
     */
    public List<Transmitter> getTransmitters(UUID carrierId) {
        return carrierTransmitters.getOrDefault(carrierId, new ArrayList<>());
    }
}
