// Stand-in server: a chest-like inventory made by Server.createInventory, and its open view
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public final class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final Component title;
    private final ItemStack[] items;

    StandinInventory(InventoryHolder holder, int size, Component title) {
        if (size <= 0 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Inventory size must be 9, 18, ... 54, not " + size);
        }
        this.holder = holder;
        this.title = title == null ? Component.empty() : title;
        this.items = new ItemStack[size];
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public Component title() {
        return title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public synchronized ItemStack getItem(int slot) {
        return items[slot];
    }

    @Override
    public synchronized void setItem(int slot, ItemStack item) {
        // Keeps the given stack object itself, so later changes to it show up in the slot; Bukkit
        // stores a copy.
        items[slot] = item;
    }

    /** The inventory as a player has it open. */
    public record View(StandinInventory getTopInventory, Player getPlayer) implements InventoryView {
        @Override
        public Component title() {
            return getTopInventory.title();
        }
    }
}
