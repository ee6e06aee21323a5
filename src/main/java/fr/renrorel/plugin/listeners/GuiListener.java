/*
 * Turns clicks in a site inventory into transmitter repairs. onInventoryClick and onInventoryDrag
 * both recognise the inventory by a plain-text title starting with "Site: " and cancel the event,
 * so items in it can't be moved. A click on a red stained glass pane that carries a
 * "transmitter_loc" string goes to handleRepairAttempt, which parses that string into a location
 * in the clicker's world. executeRepairTransaction then charges the price, clears the broken flag
 * and saves the site.
 */
package fr.renrorel.plugin.listeners;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Transmitter;

import java.util.Optional;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;

public class GuiListener implements Listener {

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        if (!title.startsWith("Site: "))
            return;

        // The event is cancelled before any item check, so every click in the view is blocked,
        // including clicks on empty slots or other items.
        event.setCancelled(true);

        ItemStack item = event.getCurrentItem();
        if (item == null || item.getType() != Material.RED_STAINED_GLASS_PANE)
            return;
        if (item.getItemMeta() == null || !item.getItemMeta().hasLore())
            return;

        Player player = (Player) event.getWhoClicked();
        NamespacedKey locKey = new NamespacedKey(TelecomPlugin.getInstance(), "transmitter_loc");
        // The pane must carry a string under this key; without one the click stops here.
        String locStr = item.getItemMeta().getPersistentDataContainer().get(locKey, PersistentDataType.STRING);

        if (locStr == null)
            return;

        handleRepairAttempt(player, locStr);
    }

    private void handleRepairAttempt(Player player, String locStr) {
        TelecomPlugin plugin = TelecomPlugin.getInstance();
        try {
            // The string is read as "x,y,z", so "10,64,-3" gives block 10, 64, -3 in the player's
            // current world. Fewer than three parts or a non-integer part throws and lands in the
            // catch below, and any parts after the third are ignored.
            String[] parts = locStr.split(",");
            int x = Integer.parseInt(parts[0]);
            int y = Integer.parseInt(parts[1]);
            int z = Integer.parseInt(parts[2]);

            Location loc = new Location(player.getWorld(), x, y, z);
            Optional<Transmitter> tOpt = plugin.getTowerManager().getTransmitterAt(loc);

            if (!tOpt.isPresent()) {
                player.sendMessage(plugin.getLanguageManager().getMessage("gui_tx_not_found"));
                return;
            }

            Transmitter t = tOpt.get();
            // A transmitter that is found but not broken leaves the inventory open and sends no
            // message.
            if (t.isBroken()) {
                executeRepairTransaction(plugin, player, t, loc);
            }
        } catch (Exception e) {
            player.sendMessage(plugin.getLanguageManager().getMessage("gui_error_coords"));
        }
    }

    private void executeRepairTransaction(TelecomPlugin plugin, Player player, Transmitter t, Location loc) {
        double cost = plugin.getTowerManager().getTowerRepairPrice(t.getType());
        Economy econ = TelecomPlugin.getEconomy();

        // With a price of zero or less, or with no economy available, the repair is free and no
        // money message is sent.
        if (cost > 0 && econ != null) {
            if (econ.getBalance(player) < cost) {
                player.sendMessage(plugin.getLanguageManager().getMessage("gui_need_money",
                        "price", econ.format(cost)));
                return;
            }
            econ.withdrawPlayer(player, cost);
            player.sendMessage(plugin.getLanguageManager().getMessage("gui_paid_repair",
                    "price", econ.format(cost)));
        }

        // The flag is cleared only after the balance check has passed, so a player short of money
        // keeps the transmitter broken.
        t.setBroken(false);

        // Save site
        Optional<AntennaSite> siteOpt = plugin.getTowerManager().getSiteAt(loc);
        // The site is looked up at the same parsed location; if none is found, saveSite is not
        // called.
        siteOpt.ifPresent(site -> plugin.getTowerManager().saveSite(site));

        player.sendMessage(plugin.getLanguageManager().getMessage("gui_repaired"));
        player.playSound(player.getLocation(), Sound.BLOCK_ANVIL_USE, 1f, 1f);
        player.closeInventory();
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        String title = PlainTextComponentSerializer.plainText().serialize(event.getView().title());
        // Drags don't go through the click handler, so they are cancelled for the same titles.
        if (title.startsWith("Site: ")) {
            event.setCancelled(true);
        }
    }
}
