// Stand-in for the Paper API's org.bukkit.block.data.type.WallSign (members the plug-in calls)
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public interface WallSign extends BlockData {
    /** The direction the sign faces, away from the block it hangs on. */
    BlockFace getFacing();
}
