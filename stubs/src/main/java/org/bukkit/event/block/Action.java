// Stand-in for the Paper API's org.bukkit.event.block.Action (the constant the plug-in uses)
package org.bukkit.event.block;

public enum Action {
    RIGHT_CLICK_BLOCK
}
