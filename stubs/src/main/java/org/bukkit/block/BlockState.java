// Stand-in for the Paper API's org.bukkit.block.BlockState: a snapshot of a block
package org.bukkit.block;

public interface BlockState {
}
