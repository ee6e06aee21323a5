// Stand-in for the Paper API's org.bukkit.Material: the block and item kinds the plug-in, its
// config.yml and the stand-in world use.
package org.bukkit;

public enum Material {
    AIR(false),
    STONE(true),
    DIRT(true),
    GRASS_BLOCK(true),
    COBBLESTONE(true),
    OAK_PLANKS(true),
    OAK_LOG(true),
    OAK_LEAVES(true),
    GLASS(true),
    BRICKS(true),
    OBSIDIAN(true),
    SAND(true),
    WATER(false),
    IRON_BLOCK(true),
    IRON_BARS(true),
    LIGHTNING_ROD(true),
    OAK_SIGN(false),
    OAK_WALL_SIGN(false),
    RED_STAINED_GLASS_PANE(true),
    LIME_STAINED_GLASS_PANE(true);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    /** Whether the block stops movement (air, water and signs do not). */
    public boolean isSolid() {
        return solid;
    }
}
