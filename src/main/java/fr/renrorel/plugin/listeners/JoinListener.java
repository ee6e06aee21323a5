/*
 * Tells a joining player who owns a carrier how many of that carrier's transmitters are broken.
 * onJoin schedules one task 40 ticks later, which is two seconds at the normal 20 ticks per
 * second, on the main thread. The task skips players who have left or who own no carrier, then
 * counts broken transmitters across every site.
 */
package fr.renrorel.plugin.listeners;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.core.Transmitter;

import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class JoinListener implements Listener {

    private final TelecomPlugin plugin;

    public JoinListener(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        new BukkitRunnable() {
            @Override
            public void run() {
                // The task holds on to the event, so the player may have logged out during the
                // delay.
                if (!event.getPlayer().isOnline())
                    return;

                Carrier carrier = plugin.getCarrierManager().getCarrierByOwner(event.getPlayer().getUniqueId());

                if (carrier == null)
                    return;

                List<AntennaSite> allSites = plugin.getTowerManager().getAllSites();
                // Only transmitters listed under the carrier's UUID at each site are counted, so
                // other carriers' outages on shared sites are ignored.
                long brokenCount = allSites.stream()
                        .flatMap(site -> site.getTransmitters(carrier.getUuid()).stream())
                        .filter(Transmitter::isBroken)
                        .count();

                // A count of zero sends the all-clear message instead of the count and help
                // messages.
                if (brokenCount > 0) {
                    event.getPlayer()
                            .sendMessage(plugin.getLanguageManager().getMessage("join_broken_count", "count",
                                    String.valueOf(brokenCount)));
                    event.getPlayer().sendMessage(plugin.getLanguageManager().getMessage("join_broken_help"));
                } else {
                    event.getPlayer().sendMessage(plugin.getLanguageManager().getMessage("join_all_ok"));
                }
            }
        }.runTaskLater(plugin, 40L);
    }
}
