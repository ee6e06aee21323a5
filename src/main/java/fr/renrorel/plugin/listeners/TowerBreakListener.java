/*
 * Guards and cleans up site blocks when they are broken. onBlockBreak finds the site at the broken
 * block and cancels the break for players who neither own the site's carrier nor hold one of two
 * permissions. It then either deletes the whole site when the base block goes, or removes the
 * single transmitter at that block and saves the site.
 */
package fr.renrorel.plugin.listeners;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.core.Transmitter;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;

public class TowerBreakListener implements Listener {
    private final TelecomPlugin plugin;

    public TowerBreakListener(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onBlockBreak(BlockBreakEvent event) {
        Location loc = event.getBlock().getLocation();

        Optional<AntennaSite> siteOpt = plugin.getTowerManager().getSiteAt(loc);
        if (siteOpt.isEmpty())
            return;

        AntennaSite site = siteOpt.get();

        // Permission check: the site's owner is its carrier, reached through the player's own carrier
        Carrier carrier = plugin.getCarrierManager().getCarrierByOwner(event.getPlayer().getUniqueId());
        // Breaking is allowed when the player's carrier UUID equals the site owner, or when the
        // player holds either permission; a player with no carrier needs one of the permissions.
        if ((carrier == null || !site.getOwner().equals(carrier.getUuid())) &&
                !event.getPlayer().hasPermission("tabernatelecom.admin") &&
                !event.getPlayer().hasPermission("tabernatelecom.tower.break")) {
            event.setCancelled(true);
            event.getPlayer()
                    .sendMessage(plugin.getLanguageManager().getMessage("tower_no_permission_break"));
            return;
        }

        // Check if destroyed block is the support base OR a transmitter
        if (isSameBlock(site.getLocation(), loc)) {
            // Breaking the block at the site's own location deletes the whole site without going
            // through the transmitter loop.
            plugin.getTowerManager().deleteSite(site);
            event.getPlayer()
                    .sendMessage(plugin.getLanguageManager().getMessage("tower_destroyed", "id", site.getId()));
        } else {
            // Check if it's a transmitter block
            String removedType = null;
            // The search stops at the first transmitter on the broken block, in any carrier's
            // list; removedType marks the hit and also ends the outer loop.
            for (Map.Entry<UUID, List<Transmitter>> entry : site.getCarrierTransmitters().entrySet()) {
                Iterator<Transmitter> it = entry.getValue().iterator();
                while (it.hasNext()) {
                    Transmitter t = it.next();
                    if (isSameBlock(t.getLocation(), loc)) {
                        removedType = t.getType();
                        // Removing through the iterator avoids a ConcurrentModificationException
                        // on the list being walked, and the site is saved right after.
                        it.remove();
                        plugin.getTowerManager().saveSite(site);
                        break;
                    }
                }
                if (removedType != null)
                    break;
            }

            // A site block that is neither the base nor a transmitter breaks normally, with no
            // message.
            if (removedType != null) {
                event.getPlayer()
                        .sendMessage(plugin.getLanguageManager().getMessage("transmitter_destroyed",
                                Map.of("type", removedType, "id", site.getId())));
            }
        }
    }

    /**
     * Compares worlds and block coordinates, which Location floors, so x values of 10.7 and 10.2
     * both fall in block 10 and -0.5 falls in block -1.
     */
    private boolean isSameBlock(Location l1, Location l2) {
        return l1.getWorld().equals(l2.getWorld()) &&
                l1.getBlockX() == l2.getBlockX() &&
                l1.getBlockY() == l2.getBlockY() &&
                l1.getBlockZ() == l2.getBlockZ();
    }
}
