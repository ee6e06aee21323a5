// Stand-in for the Paper API's org.bukkit.configuration.file.YamlConfigurationOptions (members bStats calls).
package org.bukkit.configuration.file;

public class YamlConfigurationOptions extends FileConfigurationOptions {
    YamlConfigurationOptions() {
    }

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    /** Comment lines written at the top of the saved file; null for none. */
    public YamlConfigurationOptions header(String text) {
        this.header = text;
        return this;
    }
}
