// Stand-in for the Paper API's org.bukkit.plugin.java.JavaPlugin: the base class of a plug-in's main class
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private Map<String, PluginCommand> commands = Map.of();
    private volatile boolean enabled;
    private FileConfiguration config;

    /** For the host, once, right after the no-arg constructor; commands are keyed by lower-case name. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Logger logger,
                           Map<String, PluginCommand> commands) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = logger;
        this.commands = Map.copyOf(commands);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** For the host: switches the plug-in on or off, calling onEnable or onDisable on a change. */
    public final void setEnabled(boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            if (enable) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public final Logger getLogger() {
        return logger;
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final PluginMeta getPluginMeta() {
        return description;
    }

    public final Server getServer() {
        return server;
    }

    /** The plugin.yml command of this name, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** config.yml of the data folder, with the jar's config.yml as defaults; read on first use. */
    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            try (Reader reader = new InputStreamReader(defaults, StandardCharsets.UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not read the default config.yml", e);
            }
        }
        config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    /** Copies the jar's config.yml into the data folder unless a config.yml is already there. */
    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies a resource of the jar into the data folder; an existing file is kept unless replace. */
    public void saveResource(String path, boolean replace) {
        path = path.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
        }
        File target = new File(dataFolder, path);
        try (in) {
            if (target.exists() && !replace) {
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + target, e);
        }
    }

    /** A resource of the plug-in's jar (its class path), or null. */
    public InputStream getResource(String name) {
        URL url = getClass().getClassLoader().getResource(name);
        if (url == null) {
            return null;
        }
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }
}
