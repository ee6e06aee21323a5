// Stand-in for the Paper API's org.bukkit.inventory.ItemStack: an item of one material with its
// meta (name, lore, stored data).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandinItemMeta;

public class ItemStack {
    private final Material type;
    private StandinItemMeta meta = new StandinItemMeta();

    public ItemStack(Material type) {
        this.type = type;
    }

    public Material getType() {
        return type;
    }

    /** A copy of the item's meta: changes show only after setItemMeta. */
    public ItemMeta getItemMeta() {
        return meta.copy();
    }

    /** Stores a copy of the meta; null clears it. */
    public boolean setItemMeta(ItemMeta newMeta) {
        meta = newMeta == null ? new StandinItemMeta() : StandinItemMeta.copyOf(newMeta);
        return true;
    }
}
