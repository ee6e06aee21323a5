/*
 * Keeps the in-memory list of carriers and mirrors changes to a storage backend chosen from
 * config, either MySQL or JSON. The constructor starts an async init and load. The loaded list is
 * swapped in on the main thread, which also sets the loaded flag and asks the map integration to
 * refresh. Lookups scan the list by name, owner or id and return the first match or null.
 */
package fr.renrorel.plugin.managers;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.storage.JsonStorage;
import fr.renrorel.plugin.storage.MySQLStorage;
import fr.renrorel.plugin.storage.Storage;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;

public class CarrierManager {

    private final List<Carrier> carrierList = new ArrayList<>();
    private final Storage storage;
    private boolean carriersLoaded = false;

    public CarrierManager(TelecomPlugin plugin) {
        String type = plugin.getConfigManager().getConfig().getString("storage.type", "json");
        // Any value other than "mysql", compared without case, selects JSON, including the default
        // used when the key is missing.
        this.storage = type.equalsIgnoreCase("mysql") ? new MySQLStorage(plugin) : new JsonStorage(plugin);

        // Initialize and load carriers asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                // If init or the load fails, the plugin is disabled. The disable call is handed back
                // to the main thread because this block runs async.
                if (!storage.init()) {
                    plugin.getLogger().severe("Database initialization failed. Disabling plugin to prevent data loss.");
                    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().disablePlugin(plugin));
                    return;
                }
                loadCarriers();
            } catch (Exception e) {
                plugin.getLogger().severe("Failed to load carriers: " + e.getMessage());
                e.printStackTrace();
                Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().disablePlugin(plugin));
            }
        });
    }

    /**
     * Stays false until the async load started in the constructor has been applied on the main
     * thread; the list is empty before that.
     */
    public boolean isCarriersLoaded() {
        return carriersLoaded;
    }

    /**
     * The carrier is added to memory at once, then the save runs off the main thread with the
     * whole list passed along.
     */
    public void createCarrier(UUID owner, String name) {
        Carrier carrier = new Carrier(name, owner);
        carrierList.add(carrier);
        Bukkit.getScheduler().runTaskAsynchronously(TelecomPlugin.getInstance(), () -> storage.saveCarrier(carrier, carrierList));
    }

    /**
     * Matches without case, so "Alpha" and "alpha" find the same carrier; when names repeat, the
     * first one added wins.
     */
    public Carrier getCarrier(String name) {
        return this.carrierList.stream()
                .filter(c -> c.getName().equalsIgnoreCase(name))
                .findFirst()
                .orElse(null);
    }

    public Carrier getCarrierByOwner(UUID owner) {
        return this.carrierList.stream()
                .filter(c -> c.getOwner().equals(owner))
                .findFirst()
                .orElse(null);
    }

    public Carrier getCarrier(UUID carrierId) {
        return this.carrierList.stream()
                .filter(c -> c.getUuid().equals(carrierId))
                .findFirst()
                .orElse(null);
    }

    public void removeCarrier(Carrier carrier) {
        carrierList.remove(carrier);
        storage.deleteCarrier(carrier.getUuid(), carrierList);
    }

    /**
     * Returns the live list, not a copy, so any change a caller makes shows up in every lookup.
     */
    public List<Carrier> getAllCarriers() {
        return this.carrierList;
    }

    /**
     * Meant to run on the async thread. The storage read happens here, while clearing and
     * refilling the list is handed to the main thread so readers there never see a half-filled
     * list.
     */
    private void loadCarriers() {
        List<Carrier> loaded = storage.loadCarriers();
        Bukkit.getScheduler().runTask(TelecomPlugin.getInstance(), () -> {
            carrierList.clear();
            carrierList.addAll(loaded);
            carriersLoaded = true;
            TelecomPlugin.getInstance().getLogger().info("Loaded " + loaded.size() + " carriers.");

            // Trigger BlueMap update when carriers are loaded
            if (TelecomPlugin.getInstance().getBlueMapIntegration() != null) {
                TelecomPlugin.getInstance().getBlueMapIntegration().requestUpdate();
            }
        });
    }

    public void saveCarriers() {
        // Runs the save on whatever thread calls it.
        storage.saveAllCarriers(carrierList);
    }

    /**
     * Runs on the main thread, so the carriers are read and replaced at once.
     */
    public void reload() {
        List<Carrier> loaded = storage.loadCarriers();
        carrierList.clear();
        carrierList.addAll(loaded);
    }
}
