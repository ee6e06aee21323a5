// Stand-in for the Paper API's org.bukkit.inventory.Inventory (members the plug-in calls, plus getItem/getSize)
package org.bukkit.inventory;

public interface Inventory {
    int getSize();

    /** Null when the slot is empty. */
    ItemStack getItem(int slot);

    void setItem(int slot, ItemStack item);
}
