// Stand-in for the Paper API's org.bukkit.event.inventory.InventoryClickEvent: a click in an open inventory
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final int slot;
    private final ItemStack current;
    private final HumanEntity who;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int slot, ItemStack current, HumanEntity who) {
        this.view = view;
        this.slot = slot;
        this.current = current;
        this.who = who;
    }

    public InventoryView getView() {
        return view;
    }

    public int getSlot() {
        return slot;
    }

    /** The item in the clicked slot, or null when it is empty. */
    public ItemStack getCurrentItem() {
        return current;
    }

    public HumanEntity getWhoClicked() {
        return who;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
