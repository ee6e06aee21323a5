/*
 * Estimates a player's mobile signal from antenna sites in the player's world whose transmitters
 * belong to the player's subscribed carrier or one of its peers. Each reachable transmitter gets a
 * strength that falls linearly with distance and loses more for each solid block sampled on the
 * line of sight. calculateBestSignal does all the scanning. calculateSignal turns its strength
 * into 0–5 bars, and getBestTransmitter keeps only the chosen transmitter. Nothing is cached, so
 * every call rescans all sites.
 */
package fr.renrorel.plugin.utils;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.core.Transmitter;
import fr.renrorel.plugin.managers.TowerManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

public class SignalCalculator {

    /**
     * Buckets the strength in steps of 0.2, so 0.45 gives 3 bars, exactly 0 gives 0, and anything
     * above 0.8 gives 5.
     */
    public static int calculateSignal(Player player, TelecomPlugin plugin) {
        SignalResult result = calculateBestSignal(player, plugin);
        double rawSignal = result.strength;
        if (rawSignal <= 0) return 0;
        if (rawSignal <= 0.2) return 1;
        if (rawSignal <= 0.4) return 2;
        if (rawSignal <= 0.6) return 3;
        if (rawSignal <= 0.8) return 4;
        return 5;
    }

    public static Transmitter getBestTransmitter(Player player, TelecomPlugin plugin) {
        return calculateBestSignal(player, plugin).transmitter;
    }

    public static SignalResult calculateBestSignal(Player player, TelecomPlugin plugin) {
        TowerManager towerManager = plugin.getTowerManager();
        Location playerLoc = player.getLocation();
        
        Transmitter bestTransmitter = null;
        AntennaSite bestSite = null;
        UUID bestCarrierId = null;
        double bestSignal = 0;
        // The first accepted transmitter always replaces these defaults because of the null check
        // in the selection test.
        double bestSpeed = Double.MAX_VALUE;

        // 1. Identifier l'opérateur de référence du joueur
        Carrier subCarrier = plugin.getCarrierManager().getAllCarriers().stream()
            .filter(c -> c.isSubscribed(player.getUniqueId()))
            .findFirst()
            .orElse(null);

        // A player with no subscribed carrier gets an empty result with zero strength. With
        // several subscriptions, only the first carrier in getAllCarriers order is used.
        if (subCarrier == null) {
            return new SignalResult(null, null, null, 0);
        }

        for (AntennaSite site : towerManager.getAllSites()) {
            // Sites with no world or in another world are skipped, so distances below are only
            // taken within one world.
            if (site.getLocation().getWorld() == null || !site.getLocation().getWorld().equals(playerLoc.getWorld())) continue;

            for (Map.Entry<UUID, List<Transmitter>> entry : site.getCarrierTransmitters().entrySet()) {
                UUID carrierId = entry.getKey();
                
                // 2. Vérifier si l'opérateur de la tour est le même ou un partenaire
                boolean hasAccess = subCarrier.getUuid().equals(carrierId) || subCarrier.getPeers().contains(carrierId);
                
                if (!hasAccess) continue;

                for (Transmitter t : entry.getValue()) {
                    if (!t.isActive() || t.isBroken()) continue;

                    double distance = t.getLocation().distance(playerLoc);
                    int range = towerManager.getTowerRange(t.getType());
                    if (distance > range) continue;

                    // Linear falloff: with range 100 and distance 25 the strength starts at 0.75
                    // and reaches 0 at the range edge.
                    double strength = 1.0 - (distance / range);

                    double shadowUnit = towerManager.getTowerShadowUnit(t.getType());
                    double globalFactor = towerManager.getGlobalShadowFactor();
                    
                    if (shadowUnit > 0) {
                        // The ray runs from eye height above the player's feet to a point one
                        // block up in the transmitter block's horizontal centre.
                        Location current = playerLoc.clone().add(0, 1.62, 0);
                        Location target = t.getLocation().clone().add(0.5, 1.0, 0.5);
                        Vector dir = target.toVector().subtract(current.toVector()).normalize();
                        double distToTower = current.distance(target);
                        
                        // Samples the ray every block length. Each solid sample subtracts
                        // shadowUnit × modifier × globalFactor, so with 0.1, 2 and 1 two hits take
                        // 0.75 down to 0.35.
                        for (double d = 1.0; d < distToTower; d += 1.0) {
                            current.add(dir);
                            if (current.getBlock().getType().isSolid()) {
                                double modifier = towerManager.getBlockShadowModifier(current.getBlock().getType());
                                double loss = shadowUnit * modifier * globalFactor;
                                strength -= loss;
                                if (strength <= 0) break;
                            }
                        }
                    }

                    if (strength > 0) {
                        double speed = towerManager.getTowerSpeed(t.getType());
                        // The lowest speed value wins outright, and strength only breaks ties. A
                        // 0.2 signal at speed 1 beats a 0.9 signal at speed 2.
                        if (bestTransmitter == null || speed < bestSpeed || (speed == bestSpeed && strength > bestSignal)) {
                            bestTransmitter = t;
                            bestSite = site;
                            bestCarrierId = carrierId;
                            bestSignal = strength;
                            bestSpeed = speed;
                        }
                    }
                }
            }
        }
        // The strength stays 0 and the other fields stay null when no transmitter qualified.
        return new SignalResult(bestTransmitter, bestSite, bestCarrierId, Math.max(0, bestSignal));
    }

    /**
     * Mutable holder returned by every scan, including the empty results.
     */
    public static class SignalResult {
        public Transmitter transmitter;
        public AntennaSite site;
        public UUID carrierId;
        public double strength;

        public SignalResult(Transmitter transmitter, AntennaSite site, UUID carrierId, double strength) {
            this.transmitter = transmitter;
            this.site = site;
            this.carrierId = carrierId;
            this.strength = strength;
        }
    }
}
