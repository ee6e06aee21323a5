package fr.renrorel.plugin.config;

import fr.renrorel.plugin.TelecomPlugin;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads the texts of lang/fr.yml from the data folder (copied from the jar on first start). Texts
 * use {name} placeholders and '&' colour codes.
 */
public class LanguageManager {

    private static final String LANGUAGE_FILE = "lang/fr.yml";

    private final TelecomPlugin plugin;
    private FileConfiguration messages;

    public LanguageManager(TelecomPlugin plugin) {
        this.plugin = plugin;
        loadLanguage();
    }

    public void loadLanguage() {
        File file = new File(plugin.getDataFolder(), LANGUAGE_FILE);
        if (!file.exists()) {
            plugin.saveResource(LANGUAGE_FILE, false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * The text as written in the file, placeholders and colour codes untouched. A missing key
     * gives the key itself.
     */
    public String getRawMessage(String key) {
        return messages.getString(key, key);
    }

    public Component getMessage(String key) {
        return getMessage(key, Map.of());
    }

    public Component getMessage(String key, String placeholder, String value) {
        return getMessage(key, Map.of(placeholder, value));
    }

    public Component getMessage(String key, Map<String, String> placeholders) {
        return format(getRawMessage("prefix") + getRawMessage(key), placeholders);
    }

    public Component getMessageNoPrefix(String key) {
        return getMessageNoPrefix(key, Map.of());
    }

    public Component getMessageNoPrefix(String key, String placeholder, String value) {
        return getMessageNoPrefix(key, Map.of(placeholder, value));
    }

    public Component getMessageNoPrefix(String key, Map<String, String> placeholders) {
        return format(getRawMessage(key), placeholders);
    }

    /**
     * Values may carry '§' codes (the phone's signal bars), which are read like '&' codes.
     */
    private Component format(String text, Map<String, String> placeholders) {
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("{" + entry.getKey() + "}", entry.getValue());
        }
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text.replace('§', '&'));
    }
}
