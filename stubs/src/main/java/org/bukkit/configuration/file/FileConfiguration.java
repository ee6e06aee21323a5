// Stand-in for the Paper API's org.bukkit.configuration.file.FileConfiguration: nested values read
// and written by dotted paths ("a.b.c"), with optional defaults, saved as YAML (SnakeYAML).
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class FileConfiguration implements ConfigurationSection {
    /** Sections are LinkedHashMaps with String keys; leaves are scalars or lists. */
    private final Map<String, Object> root = new LinkedHashMap<>();
    private FileConfiguration defaults;
    private FileConfigurationOptions options;

    public FileConfigurationOptions options() {
        if (options == null) {
            options = new FileConfigurationOptions();
        }
        return options;
    }

    // ---- defaults ----

    /** Values missing here are read from these defaults. */
    public void setDefaults(FileConfiguration defaults) {
        this.defaults = defaults;
    }

    public void addDefault(String path, Object value) {
        if (defaults == null) {
            defaults = new FileConfiguration();
        }
        defaults.set(path, value);
    }

    // ---- raw access ----

    /** The value at the path, here or else in the defaults; null when missing. A section is a Map. */
    public Object get(String path) {
        Object value = getOwn(path);
        if (value == null && defaults != null) {
            value = defaults.get(path);
        }
        return value;
    }

    /** Sets the value at the path, creating the sections on the way; null removes it. */
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> section = root;
        for (int i = 0; i < keys.length - 1; i++) {
            Object child = section.get(keys[i]);
            if (!(child instanceof Map)) {
                if (value == null) {
                    return;
                }
                child = new LinkedHashMap<String, Object>();
                section.put(keys[i], child);
            }
            section = asSection(child);
        }
        String last = keys[keys.length - 1];
        if (value == null) {
            section.remove(last);
        } else {
            section.put(last, copy(value));
        }
    }

    /** Whether the path holds a value here, not counting the defaults. */
    public boolean isSet(String path) {
        return getOwn(path) != null;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    // ---- typed getters ----

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map || value instanceof List ? def : String.valueOf(value);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return get(path) instanceof Number n ? n.longValue() : def;
    }

    @Override
    public double getDouble(String path) {
        return getDouble(path, 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number n ? n.doubleValue() : def;
    }

    /** The list's scalar items as strings; empty when the path holds no list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object item : list) {
                if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                    result.add(String.valueOf(item));
                }
            }
        }
        return result;
    }

    /** A view of the section at the path; null when the path holds no section. */
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map ? new Section(path) : null;
    }

    // ---- saving ----

    /** Writes the configuration as YAML, after copying in missing defaults when options().copyDefaults(true). */
    public void save(File file) throws IOException {
        if (options().copyDefaults && defaults != null) {
            copyMissing(root, defaults.root);
        }
        StringBuilder text = new StringBuilder();
        String header = options().header;
        if (header != null && !header.isEmpty()) {
            for (String line : header.split("\n", -1)) {
                text.append(line.isEmpty() ? "#" : "# " + line).append('\n');
            }
            text.append('\n');
        }
        DumperOptions dumper = new DumperOptions();
        dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        dumper.setIndent(2);
        dumper.setSplitLines(false);
        text.append(new Yaml(dumper).dump(root));

        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    /** Replaces the contents with a map read from YAML (used by YamlConfiguration). */
    void setRoot(Map<?, ?> map) {
        root.clear();
        root.putAll(asSection(copy(map)));
    }

    // ---- helpers ----

    private Object getOwn(String path) {
        Object value = root;
        for (String key : path.split("\\.")) {
            if (!(value instanceof Map<?, ?> section)) {
                return null;
            }
            value = section.get(key);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asSection(Object value) {
        return (Map<String, Object>) value;
    }

    /** Deep copy: maps become LinkedHashMaps with String keys, lists become ArrayLists. */
    private static Object copy(Object value) {
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> result = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (e.getValue() != null) {
                    result.put(String.valueOf(e.getKey()), copy(e.getValue()));
                }
            }
            return result;
        }
        if (value instanceof List<?> list) {
            List<Object> result = new ArrayList<>();
            for (Object item : list) {
                result.add(copy(item));
            }
            return result;
        }
        return value;
    }

    private static void copyMissing(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> e : source.entrySet()) {
            Object mine = target.get(e.getKey());
            if (mine == null) {
                target.put(e.getKey(), copy(e.getValue()));
            } else if (mine instanceof Map && e.getValue() instanceof Map) {
                copyMissing(asSection(mine), asSection(e.getValue()));
            }
        }
    }

    /** A section seen through the whole configuration, so defaults apply inside it too. */
    private final class Section implements ConfigurationSection {
        private final String prefix;

        Section(String path) {
            this.prefix = path + ".";
        }

        @Override
        public boolean contains(String path) {
            return FileConfiguration.this.contains(prefix + path);
        }

        @Override
        public double getDouble(String path) {
            return FileConfiguration.this.getDouble(prefix + path);
        }
    }
}
