// Stand-in for the Paper API's org.bukkit.event.player.PlayerInteractEvent: a player clicks a block
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;

public class PlayerInteractEvent extends Event implements Cancellable {
    private final Player player;
    private final Action action;
    private final Block clicked;
    private boolean cancelled;

    /**
     * Unlike Paper's: no item, face or hand, and cancelling sets one flag, not use results.
     */
    public PlayerInteractEvent(Player player, Action action, Block clicked) {
        this.player = player;
        this.action = action;
        this.clicked = clicked;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clicked;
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
