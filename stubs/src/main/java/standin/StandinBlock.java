// Stand-in server: a view of one position of the world (Block), with its block data and state
package standin;

import java.util.Objects;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.type.WallSign;
import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static boolean isSign(Material type) {
        return type.name().endsWith("_SIGN");
    }

    @Override
    public Material getType() {
        return world.cellAt(x, y, z).type();
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    /**
     * Only a wall sign's facing is carried; other block data here is an empty object, unlike
     * Paper's, which knows its material and properties.
     */
    @Override
    public BlockData getBlockData() {
        StandinWorld.Cell cell = world.cellAt(x, y, z);
        if (cell.type().name().endsWith("_WALL_SIGN")) {
            BlockFace facing = cell.facing();
            return (WallSign) () -> facing;
        }
        if (isSign(cell.type())) {
            return new org.bukkit.block.data.type.Sign() {
            };
        }
        return new BlockData() {
        };
    }

    @Override
    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /** A snapshot: for a sign, its front lines as they are now (the back side is blank). */
    @Override
    public BlockState getState() {
        StandinWorld.Cell cell = world.cellAt(x, y, z);
        if (!isSign(cell.type())) {
            // A non-sign gets an empty anonymous state here, whereas Paper's state reports type
            // and location.
            return new BlockState() {
            };
        }
        Component[] front = cell.lines().clone();
        Component[] back = StandinWorld.emptyLines();
        return (org.bukkit.block.Sign) side -> {
            Component[] lines = side == Side.FRONT ? front : back;
            return (SignSide) index -> lines[index];
        };
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StandinBlock b && b.world.equals(world) && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world, x, y, z);
    }

    @Override
    public String toString() {
        return getType() + " at " + x + " " + y + " " + z;
    }
}
