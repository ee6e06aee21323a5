// Stand-in for Vault's net.milkbowl.vault.economy.Economy: the economy service (members the plug-in calls).
package net.milkbowl.vault.economy;

import org.bukkit.OfflinePlayer;

public interface Economy {
    double getBalance(OfflinePlayer player);

    boolean has(OfflinePlayer player, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    /** The amount as shown to players, with the currency. */
    String format(double amount);
}
