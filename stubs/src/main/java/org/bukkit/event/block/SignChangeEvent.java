// Stand-in for the Paper API's org.bukkit.event.block.SignChangeEvent: a player writes a sign
package org.bukkit.event.block;

import java.util.Arrays;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class SignChangeEvent extends Event {
    private final Block block;
    private final Player player;
    private final Component[] lines;

    public SignChangeEvent(Block block, Player player, Component[] lines) {
        this.block = block;
        this.player = player;
        this.lines = Arrays.copyOf(lines, 4);
    }

    public Block getBlock() {
        return block;
    }

    public Player getPlayer() {
        return player;
    }

    public Component line(int index) {
        return lines[index];
    }

    public void line(int index, Component line) {
        lines[index] = line;
    }

    /** The four lines as they stand now. */
    public List<Component> lines() {
        // A copy here, so list edits miss the event; Paper returns the event's list.
        return Arrays.asList(lines.clone());
    }
}
