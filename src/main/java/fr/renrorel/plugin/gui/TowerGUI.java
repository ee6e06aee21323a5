/*
 * Builds and opens a 27-slot inventory listing the transmitters that the viewing player's carrier
 * has at one antenna site. open finds the carrier by the player as owner and the site by id, and
 * stops with a translated message if either is missing or the carrier has no transmitters there.
 * The transmitters are sorted by their type's speed. Each becomes a glass pane, red when broken
 * and lime otherwise, with a translated name and lore showing range, status and coordinates, and
 * its block coordinates stored in the item's persistent data.
 */
package fr.renrorel.plugin.gui;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.core.Transmitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class TowerGUI {
    private final TelecomPlugin plugin;

    public TowerGUI(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    public void open(Player player, String siteId) {
        // The carrier is looked up by owner UUID, so the view only ever shows the transmitters of
        // the carrier this player owns.
        Carrier carrier = plugin.getCarrierManager().getCarrierByOwner(player.getUniqueId());
        if (carrier == null) {
            player.sendMessage(plugin.getLanguageManager().getMessage("gui_no_carrier"));
            return;
        }

        Optional<AntennaSite> siteOpt = plugin.getTowerManager().getSiteById(siteId);
        if (siteOpt.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("gui_site_not_found"));
            return;
        }

        AntennaSite site = siteOpt.get();
        // A copy of the site's stored list, so the sort below leaves the site itself untouched.
        List<Transmitter> myTransmitters = new ArrayList<>(site.getTransmitters(carrier.getUuid()));

        // One check covers both an unknown carrier id and an empty stored list, because
        // getTransmitters returns an empty list for both. The sort that follows is ascending, so
        // the slowest type takes slot 0.
        if (myTransmitters.isEmpty()) {
            player.sendMessage(plugin.getLanguageManager().getMessage("gui_no_transmitters"));
            return;
        }

        // Sort by speed
        myTransmitters.sort((t1, t2) -> Double.compare(plugin.getTowerManager().getTowerSpeed(t1.getType()),
                plugin.getTowerManager().getTowerSpeed(t2.getType())));

        // The custom name replaces the id in the title only when it is set and non-empty; for
        // example, id "a1" with name "Hill" gives "Site: Hill", while a null or empty name gives
        // "Site: a1".
        String title = "Site: " + siteId;
        if (site.getName() != null && !site.getName().isEmpty()) {
            title = "Site: " + site.getName();
        }
        Inventory inv = Bukkit.createInventory(null, 27, Component.text(title, NamedTextColor.BLUE));

        // Capped at 27 because the inventory has 27 slots; with 30 transmitters, the three fastest
        // after sorting are not shown.
        for (int i = 0; i < myTransmitters.size() && i < 27; i++) {
            Transmitter t = myTransmitters.get(i);
            String type = t.getType();
            int range = plugin.getTowerManager().getTowerRange(type);

            // The pane colour depends only on the broken flag, so an inactive but unbroken
            // transmitter still shows lime.
            Material mat = t.isBroken() ? Material.RED_STAINED_GLASS_PANE : Material.LIME_STAINED_GLASS_PANE;
            ItemStack item = new ItemStack(mat);
            ItemMeta meta = item.getItemMeta();
            // If getItemMeta returns null, the bare pane is placed with no name, lore or stored
            // coordinates.
            if (meta != null) {
                String label = plugin.getTowerManager().getTowerLabel(type);
                // Translated Name without prefix
                meta.displayName(plugin.getLanguageManager().getMessageNoPrefix("gui_network", "label", label));

                List<Component> lore = new ArrayList<>();
                // Translated Range
                lore.add(plugin.getLanguageManager().getMessageNoPrefix("gui_range", "range", String.valueOf(range)));

                // Broken is checked before active, so a transmitter that is both broken and active
                // shows as broken.
                Component status;
                if (t.isBroken()) {
                    status = plugin.getLanguageManager().getMessageNoPrefix("gui_status_broken");
                } else if (t.isActive()) {
                    status = plugin.getLanguageManager().getMessageNoPrefix("gui_status_active");
                } else {
                    status = plugin.getLanguageManager().getMessageNoPrefix("gui_status_inactive");
                }

                // Serialize Status to String for placeholder
                lore.add(plugin.getLanguageManager().getMessageNoPrefix("gui_status", "status",
                        LegacyComponentSerializer.legacyAmpersand().serialize(status)));

                // Translated Location
                lore.add(plugin.getLanguageManager().getMessageNoPrefix("gui_location", Map.of(
                        "x", String.valueOf(t.getLocation().getBlockX()),
                        "y", String.valueOf(t.getLocation().getBlockY()),
                        "z", String.valueOf(t.getLocation().getBlockZ()))));

                meta.lore(lore);

                // Stores the block coordinates as "x,y,z", for example "10,64,-5", under the
                // plugin's transmitter_loc key, so the transmitter can be identified from the item
                // alone without reading its lore.
                NamespacedKey locKey = new NamespacedKey(plugin, "transmitter_loc");
                meta.getPersistentDataContainer().set(locKey, PersistentDataType.STRING,
                        t.getLocation().getBlockX() + "," + t.getLocation().getBlockY() + ","
                                + t.getLocation().getBlockZ());

                item.setItemMeta(meta);
            }
            inv.setItem(i, item);
        }

        // The inventory was created with a null holder, so it is not tied to any block or entity.
        player.openInventory(inv);
    }
}
