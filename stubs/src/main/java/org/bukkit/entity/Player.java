// Stand-in for the Paper API's org.bukkit.entity.Player (members the plug-in calls)
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public interface Player extends HumanEntity, CommandSender, OfflinePlayer {
    @Override
    UUID getUniqueId();

    @Override
    String getName();

    boolean isOnline();

    /** A copy: changing it does not move the player. */
    Location getLocation();

    World getWorld();

    /** The first non-air block on the line of sight within maxDistance blocks, else null. */
    Block getTargetBlockExact(int maxDistance);

    void playSound(Location location, Sound sound, float volume, float pitch);

    InventoryView openInventory(Inventory inventory);

    void closeInventory();
}
