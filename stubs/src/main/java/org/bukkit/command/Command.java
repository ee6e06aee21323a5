// Stand-in for the Paper API's org.bukkit.command.Command: a named command with aliases and a usage text
package org.bukkit.command;

import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = List.of();
    private String usage = "/<command>";

    protected Command(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = List.copyOf(aliases);
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }
}
