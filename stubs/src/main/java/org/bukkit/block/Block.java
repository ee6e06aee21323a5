// Stand-in for the Paper API's org.bukkit.block.Block (members the plug-in calls)
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

public interface Block {
    Material getType();

    Location getLocation();

    World getWorld();

    int getX();

    int getY();

    int getZ();

    BlockData getBlockData();

    Block getRelative(BlockFace face);

    BlockState getState();
}
