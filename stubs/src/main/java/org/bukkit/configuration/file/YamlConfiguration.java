// Stand-in for the Paper API's org.bukkit.configuration.file.YamlConfiguration: a configuration
// loaded from YAML (SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {
    private final YamlConfigurationOptions options = new YamlConfigurationOptions();

    @Override
    public YamlConfigurationOptions options() {
        return options;
    }

    /** The file's configuration; empty when the file is missing or cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) {
            return new YamlConfiguration();
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return load(reader, file.getPath());
        } catch (IOException e) {
            System.err.println("Cannot read " + file + ": " + e.getMessage());
            return new YamlConfiguration();
        }
    }

    /** The configuration read from the reader; empty when it cannot be read. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        return load(reader, "configuration");
    }

    /**
     * Failures are printed to standard error, unlike Paper, which logs them through the server's
     * logger.
     */
    private static YamlConfiguration load(Reader reader, String name) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            Object root = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (root instanceof Map<?, ?> map) {
                config.setRoot(map);
            } else if (root != null) {
                System.err.println("Cannot load " + name + ": the top level is not a mapping");
            }
        } catch (RuntimeException e) {
            System.err.println("Cannot load " + name + ": " + e.getMessage());
        }
        return config;
    }
}
