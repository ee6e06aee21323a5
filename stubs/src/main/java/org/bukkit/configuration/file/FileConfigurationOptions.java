// Stand-in for the Paper API's org.bukkit.configuration.file.FileConfigurationOptions: how a
// configuration is saved.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    boolean copyDefaults;
    String header;

    FileConfigurationOptions() {
    }

    /** When true, save first copies in the defaults' values missing from the configuration. */
    public FileConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
