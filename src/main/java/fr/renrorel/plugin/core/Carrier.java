/*
 * Models a carrier: a named network with an owner, a random UUID, the subscribed player UUIDs, the
 * UUIDs of peer carriers, and its pricing and colour settings. The named constructor creates a new
 * carrier and subscribes its owner; the no-argument one leaves name, UUID and owner null for the
 * setters to fill. The add methods skip values already present, so a list changed only through
 * them holds each UUID once.
 */
package fr.renrorel.plugin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Carrier {
    private String name;
    private UUID uuid;
    private UUID owner;
    private CarrierSettings carrierSettings;
    private List<UUID> subscribers; // UUIDs of players in the plan
    private List<UUID> peers; // List of Carrier UUIDs that this carrier is associated with

    public Carrier(String name, UUID owner) {
        this.name = name;
        this.uuid = UUID.randomUUID();
        this.owner = owner;
        this.carrierSettings = new CarrierSettings();
        this.subscribers = new ArrayList<>();
        this.peers = new ArrayList<>();
        // The owner starts as a subscriber, so isSubscribed(owner) is true for a freshly created
        // carrier.
        this.subscribers.add(owner);
    }

    /**
     * Name, uuid and owner stay null until their setters are called; only the lists and settings
     * are created here.
     */
    public Carrier() {
        this.subscribers = new ArrayList<>();
        this.peers = new ArrayList<>();
        this.carrierSettings = new CarrierSettings();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getOwner() {
        return owner;
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
    }

    public CarrierSettings getCarrierSettings() {
        return carrierSettings;
    }

    /**
     * Returns the live list, so adding to it directly bypasses the duplicate check in
     * addSubscriber.
     */
    public List<UUID> getSubscribers() {
        return subscribers;
    }

    public List<UUID> getPeers() {
        return peers;
    }

    public void addSubscriber(UUID subscriber) {
        if (!subscribers.contains(subscriber)) {
            subscribers.add(subscriber);
        }
    }

    public void removeSubscriber(UUID subscriber) {
        // List.remove(Object) drops only the first match, which is the only match when every entry
        // came through addSubscriber.
        subscribers.remove(subscriber);
    }

    public boolean isSubscribed(UUID uuid) {
        return subscribers.contains(uuid);
    }

    public void addPeer(UUID peerCarrierId) {
        if (!peers.contains(peerCarrierId)) {
            peers.add(peerCarrierId);
        }
    }

    public void removePeer(UUID peerCarrierId) {
        peers.remove(peerCarrierId);
    }

    /**
     * Per-carrier prices, each starting at 0.0, and a hex display colour defaulting to #0000FF.
     */
    public static class CarrierSettings {
        private double textPrice = 0.0;
        private double subscriptionPrice = 0.0;
        private double minutePrice = 0.0;
        private String color = "#0000FF";

        public double getTextPrice() {
            return textPrice;
        }

        public void setTextPrice(double textPrice) {
            this.textPrice = textPrice;
        }

        public double getSubscriptionPrice() {
            return subscriptionPrice;
        }

        public void setSubscriptionPrice(double subscriptionPrice) {
            this.subscriptionPrice = subscriptionPrice;
        }

        public double getMinutePrice() {
            return minutePrice;
        }

        public void setMinutePrice(double minutePrice) {
            this.minutePrice = minutePrice;
        }

        public String getColor() {
            // Falls back to the default when setColor was given null, so this getter never returns
            // null.
            return color != null ? color : "#0000FF";
        }

        public void setColor(String color) {
            this.color = color;
        }
    }
}
