// Stand-in for the Paper API's org.bukkit.Sound (the one sound the plug-in plays).
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_USE
}
