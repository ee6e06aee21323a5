/*
 * Reloads the plugin's configuration, language, tower and carrier data in that order, then
 * refreshes the BlueMap markers when that integration is present. It reports start, success or
 * failure to the sender, and any exception stops the remaining steps while the steps already done
 * stay applied.
 */
package fr.renrorel.plugin.commands;

import fr.renrorel.plugin.TelecomPlugin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public class ReloadCommand implements CommandExecutor {

    private final TelecomPlugin plugin;

    public ReloadCommand(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("tabernatelecom.reload")) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("no_permission"));
            return true;
        }

        // This message uses the language loaded before the reload, while the final "reloaded"
        // message uses the newly loaded one.
        sender.sendMessage(plugin.getLanguageManager().getMessage("reload_start"));

        try {
            plugin.getLogger().info("[TabernaTelecom] Starting reload and synchronization...");

            plugin.getConfigManager().reloadConfigs();
            plugin.getLanguageManager().loadLanguage();
            plugin.getTowerManager().reload();
            plugin.getCarrierManager().reload();

            plugin.getLogger().info("[TabernaTelecom] Data synchronization (DB/Files) completed successfully!");

            // Markers are updated only after towers and carriers have been reloaded, so the map
            // reflects the new data.
            if (plugin.getBlueMapIntegration() != null) {
                plugin.getLogger().info("[TabernaTelecom] Synchronizing with BlueMap integration...");
                plugin.getBlueMapIntegration().updateMarkers();
                plugin.getLogger().info("[TabernaTelecom] BlueMap integration synced and up to date!");
            }

            sender.sendMessage(plugin.getLanguageManager().getMessage("reloaded"));
        } catch (Exception e) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("reload_error"));
            e.printStackTrace();
        }
        return true;
    }
}
