// Stand-in for the Paper API's org.bukkit.inventory.InventoryView: an inventory a player has open
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

public interface InventoryView {
    Component title();
}
