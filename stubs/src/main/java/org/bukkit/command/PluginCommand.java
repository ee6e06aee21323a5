// Stand-in for the Paper API's org.bukkit.command.PluginCommand: a plugin.yml command and its handlers
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) {
        super(name);
        this.owner = owner;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    /** Runs the executor; false (also when none is set) means "show the usage". */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    /** The completer's answer, else the executor's when it completes too; null means "player names". */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        if (completer != null) {
            return completer.onTabComplete(sender, this, alias, args);
        }
        if (executor instanceof TabCompleter tab) {
            return tab.onTabComplete(sender, this, alias, args);
        }
        return null;
    }
}
