// Stand-in for the Paper API's org.bukkit.block.data.type.Sign: the data of a standing sign
package org.bukkit.block.data.type;

import org.bukkit.block.data.BlockData;

public interface Sign extends BlockData {
}
