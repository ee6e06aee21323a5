// Stand-in for the Paper API's org.bukkit.inventory.InventoryHolder: what an inventory belongs to
package org.bukkit.inventory;

public interface InventoryHolder {
}
