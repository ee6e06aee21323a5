// Stand-in server: an online player with a location, a look direction, op status and permissions
package standin;

import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class StandinPlayer implements Player {
    private static final double EYE_HEIGHT = 1.62;
    private static final double RAY_STEP = 0.01;

    private final StandinServer server;
    private final String name;
    private final UUID id;
    private final boolean op;
    private volatile boolean online = true;
    private volatile Location location;
    private volatile StandinInventory.View view;

    StandinPlayer(StandinServer server, String name, boolean op, Location location) {
        this.server = server;
        this.name = name;
        this.id = StandinServer.offlineUuid(name);
        this.op = op;
        this.location = location;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    void quit() {
        online = false;
        view = null;
    }

    @Override
    public boolean isOp() {
        return op;
    }

    /** The `perm` override, else plugin.yml's default for the node, else isOp(). */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = server.permissionOverride(id, node);
        if (set != null) {
            return set;
        }
        String byDefault = server.permissionDefault(node);
        if (byDefault == null) {
            return op;
        }
        // Only these exact spellings count, so "TRUE" or "!admin" fall through to op; Bukkit's
        // PermissionDefault ignores case and spacing and also reads notoperator, !admin, notadmin
        // and the like.
        return switch (byDefault) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    /** Messages to a player who has left are lost. */
    @Override
    public void sendMessage(Component message) {
        if (online) {
            server.print("[" + name + "] " + StandinServer.plain(message));
        }
    }

    @Override
    public void sendMessage(String message) {
        if (online) {
            server.print("[" + name + "] " + StandinServer.stripCodes(message));
        }
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    public void teleport(Location to) {
        // Returns nothing and fires no PlayerTeleportEvent, unlike Bukkit's teleport, which a
        // listener can cancel.
        location = to.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    /** Walks from the eyes along the look direction in small steps: the first non-air block, else null. */
    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // Any type but AIR stops the walk, including water, CAVE_AIR and blocks without a
        // collision box, and the eyes always sit 1.62 up; Bukkit traces block shapes and skips
        // fluids here.
        Location at = location;
        double yaw = Math.toRadians(at.getYaw());
        double pitch = Math.toRadians(at.getPitch());
        double dx = -Math.sin(yaw) * Math.cos(pitch);
        double dy = -Math.sin(pitch);
        double dz = Math.cos(yaw) * Math.cos(pitch);
        double eyeY = at.getY() + EYE_HEIGHT;
        for (double d = 0; d <= maxDistance; d += RAY_STEP) {
            Block block = at.getWorld().getBlockAt((int) Math.floor(at.getX() + dx * d),
                    (int) Math.floor(eyeY + dy * d), (int) Math.floor(at.getZ() + dz * d));
            if (block.getType() != Material.AIR) {
                return block;
            }
        }
        return null;
    }

    @Override
    public void playSound(Location where, Sound sound, float volume, float pitch) {
        if (online) {
            server.print("[" + name + "] sound " + sound);
        }
    }

    /** Prints the title, then each filled slot as "slot N: MATERIAL name | lore...". */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        StandinInventory inv = (StandinInventory) inventory;
        StandinInventory.View opened = new StandinInventory.View(inv, this);
        // No InventoryOpenEvent is fired, so no listener can cancel the opening as on Bukkit; any
        // other Inventory fails the cast.
        view = opened;
        server.print("[" + name + "] opened \"" + StandinServer.plain(inv.title()) + "\"");
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack item = inv.getItem(slot);
            if (item != null) {
                server.print("slot " + slot + ": " + describe(item));
            }
        }
        return opened;
    }

    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name());
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.displayName() != null) {
                text.append(' ').append(StandinServer.plain(meta.displayName()));
            }
            if (meta.hasLore()) {
                for (Component line : meta.lore()) {
                    text.append(" | ").append(StandinServer.plain(line));
                }
            }
        }
        return text.toString();
    }

    /** The inventory this player has open, or null. */
    public StandinInventory.View getOpenView() {
        return view;
    }

    @Override
    public void closeInventory() {
        if (view != null) {
            // No InventoryCloseEvent is fired, unlike Bukkit.
            view = null;
            server.print("[" + name + "] closed the inventory");
        }
    }

    @Override
    public String toString() {
        return "StandinPlayer{" + name + "}";
    }
}
