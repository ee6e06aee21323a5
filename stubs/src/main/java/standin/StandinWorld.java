// Stand-in server: the world "world", a map of blocks that are air until set
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

public final class StandinWorld implements World {
    /** What is stored for one block: its type, a wall sign's facing, a sign's four front lines. */
    record Cell(Material type, BlockFace facing, Component[] lines) {
    }

    private record Pos(int x, int y, int z) {
    }

    private static final Cell AIR = new Cell(Material.AIR, null, null);

    private final String name;
    private final UUID uid;
    private final Map<Pos, Cell> cells = new ConcurrentHashMap<>();

    public StandinWorld(String name) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandinBlock(this, x, y, z);
    }

    Cell cellAt(int x, int y, int z) {
        return cells.getOrDefault(new Pos(x, y, z), AIR);
    }

    /** Sets a block (facing matters for wall signs; null gives NORTH); a sign starts with empty lines. */
    public void setBlock(int x, int y, int z, Material type, BlockFace facing) {
        if (type == Material.AIR) {
            cells.remove(new Pos(x, y, z));
            return;
        }
        Component[] lines = StandinBlock.isSign(type) ? emptyLines() : null;
        cells.put(new Pos(x, y, z), new Cell(type, facing == null ? BlockFace.NORTH : facing, lines));
    }

    /** Stores a sign's four front lines (the block keeps its type and facing). */
    void setSignLines(int x, int y, int z, Component[] lines) {
        Cell cell = cellAt(x, y, z);
        cells.put(new Pos(x, y, z), new Cell(cell.type(), cell.facing(), lines.clone()));
    }

    static Component[] emptyLines() {
        return new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()};
    }

    @Override
    public String toString() {
        return "StandinWorld{" + name + "}";
    }
}
