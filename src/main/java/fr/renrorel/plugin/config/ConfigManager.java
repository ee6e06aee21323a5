/*
 * Sets up and exposes the plugin's configuration through the plugin instance. Construction writes
 * the bundled default config, merges missing default keys into the loaded one and saves it, then
 * copies the bundled network-types.json into the data folder if it is absent. Reload, save and get
 * hand straight through to the plugin's own config.
 */
package fr.renrorel.plugin.config;

import fr.renrorel.plugin.TelecomPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {

    private final TelecomPlugin plugin;

    public ConfigManager(TelecomPlugin plugin) {
        this.plugin = plugin;
        saveDefaultConfigs();
    }

    private void saveDefaultConfigs() {
        plugin.saveDefaultConfig();
        plugin.getConfig().options().copyDefaults(true);
        plugin.saveConfig();

        saveResource("network-types.json");
    }

    /**
     * Copies a bundled resource only when no file of that name exists yet, so edits on disk
     * survive restarts. The stream is opened only to check that the resource is bundled, because
     * Bukkit's saveResource throws when it is not.
     */
    private void saveResource(String resourcePath) {
        File file = new File(plugin.getDataFolder(), resourcePath);
        if (!file.exists()) {
            try (InputStream resource = plugin.getResource(resourcePath)) {
                if (resource != null) {
                    plugin.saveResource(resourcePath, false);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void reloadConfigs() {
        plugin.reloadConfig();
    }

    public void saveConfigs() {
        plugin.saveConfig();
    }

    public FileConfiguration getConfig() {
        return plugin.getConfig();
    }
}
