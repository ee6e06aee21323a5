// Stand-in server: the world "world", a map of blocks that are air until set, kept in a file
// across restarts
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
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

    /** One line a block: x, y, z, type, facing and a sign's lines, separated by tabs. */
    void save(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        cells.forEach((pos, cell) -> {
            StringBuilder line = new StringBuilder(pos.x() + "\t" + pos.y() + "\t" + pos.z() + "\t" + cell.type()
                    + "\t" + cell.facing());
            if (cell.lines() != null) {
                for (Component text : cell.lines()) {
                    line.append('\t').append(LegacyComponentSerializer.legacySection().serialize(text));
                }
            }
            lines.add(line.toString());
        });
        Files.createDirectories(file.getParentFile().toPath());
        Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
    }

    void load(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.split("\t", -1);
            int x = Integer.parseInt(f[0]), y = Integer.parseInt(f[1]), z = Integer.parseInt(f[2]);
            setBlock(x, y, z, Material.valueOf(f[3]), BlockFace.valueOf(f[4]));
            if (f.length == 9) {
                Component[] text = new Component[4];
                for (int i = 0; i < 4; i++) {
                    text[i] = LegacyComponentSerializer.legacySection().deserialize(f[5 + i]);
                }
                setSignLines(x, y, z, text);
            }
        }
    }

    @Override
    public String toString() {
        return "StandinWorld{" + name + "}";
    }
}
