// Stand-in for the Paper API's org.bukkit.block.sign.Side (the side of a sign the plug-in reads).
package org.bukkit.block.sign;

public enum Side {
    FRONT
}
