/*
 * Periodically rolls a random failure for each working transmitter across all antenna sites, using
 * the failure chance of that transmitter's network type. The timer runs off the main thread and
 * only starts when enabled in config. A broken transmitter is flagged, and the carrier owner is
 * told its location if online. Each changed site is then saved back on the main thread.
 */
package fr.renrorel.plugin.managers;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.core.Transmitter;

import java.util.List;
import java.util.Map;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

public class FailureManager {

    private final TelecomPlugin plugin;
    private final Random random = new Random();
    /**
     * Null while no timer runs; start sets it and stop clears it.
     */
    private BukkitTask task;

    public FailureManager(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    public void start() {
        // Failures are off unless the config turns them on, and in that case no timer is created.
        if (!plugin.getConfigManager().getConfig().getBoolean("failures.enabled", false)) return;

        long intervalSeconds = plugin.getConfigManager().getConfig().getLong("failures.check_interval", 60);
        // The server runs 20 ticks per second, so the default of 60 seconds gives a delay and
        // period of 1200 ticks.
        long intervalTicks = intervalSeconds * 20;

        task = Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::checkFailures, intervalTicks, intervalTicks);
        plugin.getLogger().info("Système de pannes démarré (Vérification toutes les " + intervalSeconds + " secondes).");
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    private void checkFailures() {
        TowerManager towerManager = plugin.getTowerManager();
        // Skips the round until the sites have finished their async load.
        if (!towerManager.isTowersLoaded()) return;

        List<AntennaSite> sites = towerManager.getAllSites();
        int newFailures = 0;

        for (AntennaSite site : sites) {
            boolean siteUpdated = false;
            for (List<Transmitter> transmitters : site.getCarrierTransmitters().values()) {
                for (Transmitter t : transmitters) {
                    // Inactive or already broken transmitters are not rolled again.
                    if (t.isActive() && !t.isBroken()) {
                        double chance = towerManager.getTowerFailureChance(t.getType());
                        // nextDouble returns a value in [0, 1), so a chance of 0.01 breaks a
                        // transmitter on about one check in a hundred, and a chance of 0 or below
                        // never does.
                        if (chance > 0 && random.nextDouble() < chance) {
                            t.setBroken(true);
                            siteUpdated = true;
                            newFailures++;
                            notifyOwnerAndLog(site, t);
                        }
                    }
                }
            }
            if (siteUpdated) {
                // Sauvegarde sur le thread principal via le manager
                // Saved on the main thread, once per site, however many of its transmitters broke.
                Bukkit.getScheduler().runTask(plugin, () -> towerManager.saveSite(site));
            }
        }

        if (newFailures > 0) {
            plugin.getLogger().info("Rapport de pannes : " + newFailures + " nouveaux transmetteurs endommagés.");
        }
    }

    private void notifyOwnerAndLog(AntennaSite site, Transmitter t) {
        // A site's owner is a carrier id, so the code goes through the carrier to reach the owning
        // player's UUID. A missing carrier or an offline player skips only the messages; the log
        // line is always written.
        Carrier carrier = plugin.getCarrierManager().getCarrier(site.getOwner());
        Player owner = carrier != null ? Bukkit.getPlayer(carrier.getOwner()) : null;
        if (owner != null && owner.isOnline()) {
            owner.sendMessage(plugin.getLanguageManager().getMessage("failure_urgent", Map.of("type", t.getType(), "id", site.getId())));
            owner.sendMessage(plugin.getLanguageManager().getMessage("failure_coords", Map.of("x", String.valueOf(t.getLocation().getBlockX()), "y", String.valueOf(t.getLocation().getBlockY()), "z", String.valueOf(t.getLocation().getBlockZ()))));
        }
        // Log pour l'admin
        plugin.getLogger().info("Alerte Panne : Transmetteur " + t.getType() + " HS au site ID " + site.getId());
    }
}
