// Stand-in for the Paper API's org.bukkit.block.Sign: the state of a sign block (members the plug-in calls)
package org.bukkit.block;

import org.bukkit.block.sign.Side;
import org.bukkit.block.sign.SignSide;

public interface Sign extends BlockState {
    SignSide getSide(Side side);
}
