// Stand-in for the Paper API's org.bukkit.Server (members the plug-in and bStats call)
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    BukkitScheduler getScheduler();

    Player getPlayer(String name);

    Player getPlayer(UUID id);

    OfflinePlayer getOfflinePlayer(UUID id);

    World getWorld(String name);

    Inventory createInventory(InventoryHolder holder, int size, Component title);

    String getName();

    String getVersion();

    boolean getOnlineMode();

    Collection<? extends Player> getOnlinePlayers();
}
