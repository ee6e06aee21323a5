// Host side of the stand-in server: the Vault Economy service, balances kept in memory by player UUID.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;
import org.bukkit.OfflinePlayer;

public class StandinEconomy implements Economy {
    private final Map<UUID, Double> balances = new HashMap<>();

    /** Adds the amount to the player's balance and returns the new balance. */
    public synchronized double deposit(UUID player, double amount) {
        double balance = balanceOf(player) + amount;
        balances.put(player, balance);
        return balance;
    }

    @Override
    public synchronized double getBalance(OfflinePlayer player) {
        return balanceOf(player.getUniqueId());
    }

    @Override
    public synchronized boolean has(OfflinePlayer player, double amount) {
        return balanceOf(player.getUniqueId()) >= amount;
    }

    @Override
    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        UUID id = player.getUniqueId();
        double balance = balanceOf(id);
        if (amount < 0) {
            return new EconomyResponse(amount, balance, false, "Cannot withdraw negative funds");
        }
        if (balance < amount) {
            return new EconomyResponse(amount, balance, false, "Insufficient funds");
        }
        balances.put(id, balance - amount);
        return new EconomyResponse(amount, balance - amount, true, "");
    }

    @Override
    public String format(double amount) {
        // Formats every amount with a fixed two-decimal pattern and a dollar sign; with Vault, the
        // format is left to the economy plugin behind the Economy interface.
        return String.format(Locale.ROOT, "%.2f $", amount);
    }

    private double balanceOf(UUID player) {
        return balances.getOrDefault(player, 0.0);
    }
}
