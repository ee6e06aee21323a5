// Stand-in for the Paper API's org.bukkit.block.data.BlockData
package org.bukkit.block.data;

public interface BlockData {
}
