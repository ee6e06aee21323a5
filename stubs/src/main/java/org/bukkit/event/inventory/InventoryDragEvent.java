// Stand-in for the Paper API's org.bukkit.event.inventory.InventoryDragEvent: items dragged across an open inventory
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public class InventoryDragEvent extends Event implements Cancellable {
    private final InventoryView view;
    private final HumanEntity who;
    private boolean cancelled;

    /**
     * Unlike Paper's event: no dragged slots, items or cursor, only view and player.
     */
    public InventoryDragEvent(InventoryView view, HumanEntity who) {
        this.view = view;
        this.who = who;
    }

    public InventoryView getView() {
        return view;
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
