/*
 * Holds the antenna sites in memory, along with per-type network settings that drive range, speed,
 * shadowing, prices and failure odds. Network types come from network-types.json in the data
 * folder, are merged with the copy bundled in the plugin jar, and are written back at startup.
 * Sites come from the configured storage: they load asynchronously, are swapped in on the main
 * thread, and towersLoaded is set after that. Every change to a site or its transmitters is saved
 * through storage along with the full site list. Location lookups filter by world and squared
 * distance, and the type getters fall back to built-in defaults for unknown types.
 */
package fr.renrorel.plugin.managers;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.config.ConfigManager;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.core.Transmitter;
import fr.renrorel.plugin.storage.JsonStorage;
import fr.renrorel.plugin.storage.MySQLStorage;
import fr.renrorel.plugin.storage.Storage;
import fr.renrorel.plugin.utils.LocationTypeAdapter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;

public class TowerManager {
    private final List<AntennaSite> sites = new ArrayList<>();
    /**
     * Keyed by the type string used on transmitters and filled by loadNetworkTypes.
     */
    private final Map<String, NetworkType> networkTypes = new HashMap<>();
    /**
     * Returned for types missing from the map, so the numeric getters always answer, with the
     * field defaults below.
     */
    private final NetworkType defaultNetworkType = new NetworkType();
    private final ConfigManager configManager;
    /**
     * The location adapter lets Gson read and write Bukkit Location values, and pretty printing
     * keeps the written network-types.json readable.
     */
    private final Gson gson = new GsonBuilder().setPrettyPrinting()
            .registerTypeAdapter(Location.class, new LocationTypeAdapter()).create();
    private final File networkTypesFile;
    private final Storage storage;
    private final TelecomPlugin plugin;
    private boolean towersLoaded = false;

    public TowerManager(TelecomPlugin plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.networkTypesFile = new File(plugin.getDataFolder(), "network-types.json");

        String type = configManager.getConfig().getString("storage.type", "json");
        // As with carrier storage, only "mysql" in any case picks the database; every other value
        // picks JSON.
        this.storage = type.equalsIgnoreCase("mysql") ? new MySQLStorage(plugin)
                : new JsonStorage(plugin);
        // Runs synchronously in the constructor, so types are ready before the sites finish
        // loading.
        loadNetworkTypes();

        // Initialize and load sites asynchronously
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                if (!storage.init()) {
                    plugin.getLogger().severe("Initialisation de la base de données échouée. Désactivation pour prévenir les pertes de données.");
                    Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().disablePlugin(plugin));
                    return;
                }
                loadSites();
            } catch (Exception e) {
                plugin.getLogger().severe("Échec lors du chargement des sites : " + e.getMessage());
                e.printStackTrace();
                Bukkit.getScheduler().runTask(plugin, () -> Bukkit.getPluginManager().disablePlugin(plugin));
            }
        });
    }

    public boolean isTowersLoaded() {
        return towersLoaded;
    }

    /**
     * Called on the async thread. The read happens here, while the list swap, the flag and the map
     * refresh happen on the main thread.
     */
    private void loadSites() {
        List<AntennaSite> loaded = storage.loadSites();
        Bukkit.getScheduler().runTask(plugin, () -> {
            sites.clear();
            sites.addAll(loaded);
            towersLoaded = true;
            plugin.getLogger().info(loaded.size() + " sites d'antennes chargés.");

            // Trigger BlueMap update when sites are loaded
            if (plugin.getBlueMapIntegration() != null) {
                plugin.getBlueMapIntegration().requestUpdate();
            }
        });
    }

    /**
     * Picks the lowest free numeric id starting from 1, so with ids "1", "2" and "4" in use the
     * new site gets "3". The site is owned by the carrier's id, not by a player.
     */
    public AntennaSite createSite(Location location, Carrier owner) {
        int id = 1;
        while (getSiteById(String.valueOf(id)).isPresent()) {
            id++;
        }
        AntennaSite site = new AntennaSite(String.valueOf(id), location, owner.getUuid());
        sites.add(site);
        saveSite(site);
        return site;
    }

    // Supprime un site du stockage et de la mémoire
    public void deleteSite(AntennaSite site) {
        sites.remove(site);
        // Storage receives the list after the removal, so it sees only the remaining sites.
        storage.deleteSite(site, sites);
    }

    public void saveSite(AntennaSite site) {
        storage.saveSite(site, sites);
    }

    public void addTransmitter(AntennaSite site, Carrier carrier, String type, Location location) {
        Transmitter transmitter = new Transmitter(type, location);
        // Transmitters are grouped per carrier within the site.
        site.addTransmitter(carrier.getUuid(), transmitter);
        saveSite(site);
    }

    public Optional<AntennaSite> getSiteById(String id) {
        return sites.stream().filter(s -> s.getId().equals(id)).findFirst();
    }

    /**
     * Worlds are compared first because Bukkit's distanceSquared throws for locations in different
     * worlds. Squares avoid a square root: a maxDistance of 10 accepts sites up to a squared
     * distance of 100.
     */
    private Stream<AntennaSite> getSitesNear(Location location, double maxDistance) {
        if (location.getWorld() == null)
            return Stream.empty();
        return sites.stream()
                .filter(s -> s.getLocation().getWorld().equals(location.getWorld()))
                .filter(s -> s.getLocation().distanceSquared(location) <= (maxDistance * maxDistance));
    }

    /**
     * Returns the first site within the grouping radius in list order, not the closest one; the
     * default radius is 10 blocks.
     */
    public Optional<AntennaSite> getSiteAt(Location location) {
        double radius = configManager.getConfig().getDouble("economy.tower_grouping_radius", 10.0);
        return getSitesNear(location, radius).findFirst();
    }

    /**
     * Unlike getSiteAt, this picks the closest site within maxDistance.
     */
    public Optional<AntennaSite> getNearestSite(Location location, double maxDistance) {
        return getSitesNear(location, maxDistance)
                .min(Comparator.comparingDouble(s -> s.getLocation().distanceSquared(location)));
    }

    public List<AntennaSite> getSitesByOwner(UUID ownerId) {
        return sites.stream().filter(site -> site.getOwner().equals(ownerId)).collect(Collectors.toList());
    }

    public List<AntennaSite> getAllSites() {
        return sites;
    }

    /**
     * Only sites within 100 blocks are searched, and a transmitter matches only when its location
     * equals the given one exactly.
     */
    public Optional<Transmitter> getTransmitterAt(Location location) {
        if (location.getWorld() == null)
            return Optional.empty();
        return getSitesNear(location, 100)
                .flatMap(site -> site.getCarrierTransmitters().values().stream())
                .flatMap(Collection::stream)
                .filter(t -> t.getLocation().equals(location))
                .findFirst();
    }

    private NetworkType getNetworkType(String type) {
        return this.networkTypes.getOrDefault(type, this.defaultNetworkType);
    }

    public int getTowerRange(String type) {
        return getNetworkType(type).range;
    }

    public String getTowerLabel(String type) {
        // Unknown types show the raw type string rather than the default label.
        return networkTypes.containsKey(type) ? networkTypes.get(type).label : type;
    }

    public double getTowerSpeed(String type) {
        return getNetworkType(type).speed;
    }

    public double getTowerShadowUnit(String type) {
        return getNetworkType(type).shadowUnit;
    }

    public String getTowerPoiIcon(String type) {
        return getNetworkType(type).poi_icon;
    }

    public double getTowerPrice(String type) {
        return getNetworkType(type).price;
    }

    public double getTowerFailureChance(String type) {
        return getNetworkType(type).failure_chance;
    }

    public double getTowerRepairPrice(String type) {
        return getNetworkType(type).repair_price;
    }

    public Set<String> getAllTowerTypes() {
        // Returns the map's live key set, not a copy.
        return networkTypes.keySet();
    }

    public boolean isValidTowerType(String type) {
        return networkTypes.containsKey(type);
    }

    public double getBlockShadowModifier(Material material) {
        ConfigurationSection modifiers = configManager.getConfig().getConfigurationSection("blockShadowModifiers");
        // A material absent from the blockShadowModifiers section, or a missing section, adds no
        // shadow.
        return modifiers != null && modifiers.contains(material.name()) ? modifiers.getDouble(material.name()) : 0.0;
    }

    public double getGlobalShadowFactor() {
        return configManager.getConfig().getDouble("global_shadow_factor", 0.1);
    }

    public boolean isValidTowerBlock(Material material) {
        // Compares the material's enum name with the towerBlocks entries as exact strings.
        return configManager.getConfig().getStringList("towerBlocks").contains(material.name());
    }

    /**
     * Runs on the main thread, so the sites are read and replaced at once, and a load that throws
     * keeps the current ones.
     */
    public void reload() {
        // Clearing first drops types that were removed from the file, before the merge with the
        // bundled defaults runs again.
        networkTypes.clear();
        loadNetworkTypes();
        List<AntennaSite> loaded = storage.loadSites();
        sites.clear();
        sites.addAll(loaded);
    }

    private void loadNetworkTypes() {
        if (!networkTypesFile.exists()) {
            // Copies the bundled file only when none exists; false keeps an existing file
            // untouched.
            plugin.saveResource("network-types.json", false);
        }
        try (Reader reader = new FileReader(networkTypesFile)) {
            NetworkTypesWrapper wrapper = gson.fromJson(reader, NetworkTypesWrapper.class);
            if (wrapper != null && wrapper.types != null) {
                // The data-folder file is read first, so its values take precedence over the
                // bundled defaults merged next.
                this.networkTypes.putAll(wrapper.types);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        try (Reader reader = new InputStreamReader(plugin.getResource("network-types.json"))) {
            NetworkTypesWrapper defaultWrapper = gson.fromJson(reader, NetworkTypesWrapper.class);
            if (defaultWrapper != null && defaultWrapper.types != null) {
                for (Map.Entry<String, NetworkType> entry : defaultWrapper.types.entrySet()) {
                    // putIfAbsent adds only the types missing from the user file, leaves edited
                    // entries untouched, and logs each new type.
                    if (networkTypes.putIfAbsent(entry.getKey(), entry.getValue()) == null) {
                        plugin.getLogger().info("Nouveau type de réseau ajouté : '" + entry.getKey() + "'");
                    }
                }
            }
        } catch (Exception e) {
            plugin.getLogger().warning("Impossible de charger les paramètres par défaut depuis le JAR : " + e.getMessage());
        }
        // Rewrites the data file so that any newly merged default types are stored in it.
        saveNetworkTypes();
    }

    private void saveNetworkTypes() {
        try (Writer writer = new FileWriter(networkTypesFile)) {
            NetworkTypesWrapper wrapper = new NetworkTypesWrapper();
            wrapper.types = this.networkTypes;
            gson.toJson(wrapper, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static class NetworkTypesWrapper {
        Map<String, NetworkType> types;
    }

    /**
     * Gson maps JSON keys directly to these field names, and any key missing from an entry keeps
     * the default set here.
     */
    private static class NetworkType {
        String name = "default";
        String label = "Network";
        int range = 100;
        double speed = 1.0;
        double shadowUnit = 0.1;
        String poi_icon = "";
        double price = 1000;
        double failure_chance = 0.0;
        double repair_price = 100.0;
    }
}
