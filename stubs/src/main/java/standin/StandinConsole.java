// Stand-in server: the console lines of README.md (join, quit, tp, perm, money, setblock,
// commands, tab, break, sign, use, click, drag, papi, bluemap, wait, stop)
package standin;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

final class StandinConsole {
    private static final int REACH = 5;
    private static final Map<String, String> USAGE = Map.ofEntries(
            Map.entry("join", "join <name> [op]"),
            Map.entry("quit", "quit <name>"),
            Map.entry("tp", "tp <name> <x> <y> <z> [yaw] [pitch]"),
            Map.entry("perm", "perm <name> <node> <true|false>"),
            Map.entry("money", "money <name> <amount>"),
            Map.entry("setblock", "setblock <x> <y> <z> <MATERIAL> [facing]"),
            Map.entry("tab", "tab <name> /<command> [args]"),
            Map.entry("break", "break <name>"),
            Map.entry("sign", "sign <name> <x> <y> <z> <l1>|<l2>|<l3>|<l4>"),
            Map.entry("use", "use <name>"),
            Map.entry("click", "click <name> <slot>"),
            Map.entry("drag", "drag <name>"),
            Map.entry("papi", "papi <name> <text>"),
            Map.entry("bluemap", "bluemap"),
            Map.entry("wait", "wait <ticks>"),
            Map.entry("stop", "stop"));

    /** A line that cannot be carried out; its message is printed as it is. */
    private static final class LineError extends RuntimeException {
        LineError(String message) {
            super(message);
        }
    }

    private final StandinServer server;

    StandinConsole(StandinServer server) {
        this.server = server;
    }

    void handle(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        String[] w = text.split("\\s+");
        try {
            if (w.length >= 2 && w[1].startsWith("/")) {
                CommandSender sender = w[0].equals("console") ? server.getConsoleSender() : online(w[0]);
                server.dispatch(sender, text.substring(text.indexOf('/') + 1));
                return;
            }
            String usage = USAGE.get(w[0]);
            if (usage == null) {
                throw new LineError("Unknown console line: " + text);
            }
            long required = Arrays.stream(usage.split(" ")).filter(part -> !part.startsWith("[")).count();
            if (w.length < required) {
                throw new LineError("usage: " + usage);
            }
            switch (w[0]) {
                case "join" -> join(w);
                case "quit" -> server.quit(online(w[1]));
                case "tp" -> teleport(w);
                case "perm" -> permission(w);
                case "money" -> money(w);
                case "setblock" -> setBlock(w);
                case "tab" -> tab(w[1], line.stripLeading());
                case "break" -> breakBlock(online(w[1]));
                case "sign" -> sign(online(w[1]), w, text.split("\\s+", 6));
                case "use" -> use(online(w[1]));
                case "click" -> click(online(w[1]), Integer.parseInt(w[2]));
                case "drag" -> drag(online(w[1]));
                case "papi" -> papi(online(w[1]), text.split("\\s+", 3));
                case "bluemap" -> StandinBlueMap.describe().forEach(l -> server.print("[bluemap] " + l));
                case "wait" -> waitTicks(Long.parseLong(w[1]));
                case "stop" -> server.stop();
                default -> throw new IllegalStateException(w[0]);
            }
        } catch (LineError e) {
            server.print(e.getMessage());
        } catch (IllegalArgumentException e) {
            server.print("Bad line: " + text + " (" + e.getMessage() + "); usage: " + USAGE.get(w[0]));
        }
    }

    private StandinPlayer online(String name) {
        StandinPlayer player = server.onlinePlayer(name);
        if (player == null) {
            throw new LineError(name + " is not online");
        }
        return player;
    }

    private void join(String[] w) {
        if (server.onlinePlayer(w[1]) != null) {
            throw new LineError(w[1] + " is already online");
        }
        server.join(w[1], w.length > 2 && w[2].equals("op"));
    }

    private void teleport(String[] w) {
        StandinPlayer player = online(w[1]);
        Location now = player.getLocation();
        float yaw = w.length > 5 ? Float.parseFloat(w[5]) : now.getYaw();
        float pitch = w.length > 6 ? Float.parseFloat(w[6]) : now.getPitch();
        player.teleport(new Location(server.getWorld(), Double.parseDouble(w[2]), Double.parseDouble(w[3]),
                Double.parseDouble(w[4]), yaw, pitch));
        Location to = player.getLocation();
        server.print(player.getName() + " is at " + to.getX() + " " + to.getY() + " " + to.getZ()
                + " yaw " + to.getYaw() + " pitch " + to.getPitch());
    }

    private void permission(String[] w) {
        if (!w[3].equals("true") && !w[3].equals("false")) {
            throw new LineError("usage: " + USAGE.get("perm"));
        }
        server.setPermission(StandinServer.offlineUuid(w[1]), w[2], Boolean.parseBoolean(w[3]));
        server.print(w[1] + " " + w[2] + " = " + w[3]);
    }

    private void money(String[] w) {
        StandinPlayer player = server.onlinePlayer(w[1]);
        String name = player != null ? player.getName() : w[1];
        double balance = server.getEconomy().deposit(StandinServer.offlineUuid(name), Double.parseDouble(w[2]));
        server.print(name + " balance: " + server.getEconomy().format(balance));
    }

    private void setBlock(String[] w) {
        int x = Integer.parseInt(w[1]);
        int y = Integer.parseInt(w[2]);
        int z = Integer.parseInt(w[3]);
        Material type = Material.valueOf(w[4].toUpperCase(Locale.ROOT));
        BlockFace facing = w.length > 5 ? BlockFace.valueOf(w[5].toUpperCase(Locale.ROOT)) : BlockFace.NORTH;
        server.getWorld().setBlock(x, y, z, type, facing);
        boolean wallSign = type.name().endsWith("_WALL_SIGN");
        server.print("set " + x + " " + y + " " + z + " to " + type + (wallSign ? " facing " + facing : ""));
    }

    private void tab(String name, String line) {
        int slash = line.indexOf('/');
        if (slash < 0) {
            throw new LineError("usage: " + USAGE.get("tab"));
        }
        CommandSender sender = name.equals("console") ? server.getConsoleSender() : online(name);
        List<String> answer = server.tabComplete(sender, line.substring(slash + 1));
        server.print("[tab] " + (answer.isEmpty() ? "(none)" : String.join(", ", answer)));
    }

    private Block target(StandinPlayer player) {
        Block block = player.getTargetBlockExact(REACH);
        if (block == null) {
            throw new LineError(player.getName() + " is not looking at a block");
        }
        return block;
    }

    private static String at(Block block) {
        return block.getX() + " " + block.getY() + " " + block.getZ();
    }

    private void breakBlock(StandinPlayer player) {
        Block block = target(player);
        Material type = block.getType();
        BlockBreakEvent event = server.getPluginManager().callEvent(new BlockBreakEvent(block, player));
        if (event.isCancelled()) {
            server.print(player.getName() + " could not break " + type + " (cancelled)");
        } else {
            // Unlike a Paper server, an uncancelled break only turns the block to air here:
            // nothing drops and no experience is given.
            server.getWorld().setBlock(block.getX(), block.getY(), block.getZ(), Material.AIR, null);
            server.print(player.getName() + " broke " + type + " at " + at(block));
        }
    }

    private void sign(StandinPlayer player, String[] w, String[] withText) {
        Block block = server.getWorld().getBlockAt(Integer.parseInt(w[2]), Integer.parseInt(w[3]),
                Integer.parseInt(w[4]));
        if (!StandinBlock.isSign(block.getType())) {
            throw new LineError("no sign at " + at(block));
        }
        String[] written = withText.length > 5 ? withText[5].split("\\|", -1) : new String[0];
        Component[] lines = StandinWorld.emptyLines();
        for (int i = 0; i < Math.min(4, written.length); i++) {
            lines[i] = Component.text(written[i]);
        }
        SignChangeEvent event = server.getPluginManager().callEvent(new SignChangeEvent(block, player, lines));
        Component[] result = event.lines().stream().map(c -> c == null ? Component.empty() : c)
                .toArray(Component[]::new);
        server.getWorld().setSignLines(block.getX(), block.getY(), block.getZ(), result);
        server.print("sign at " + at(block) + ": "
                + String.join(" | ", Arrays.stream(result).map(StandinServer::plain).toList()));
    }

    private void use(StandinPlayer player) {
        Block block = target(player);
        PlayerInteractEvent event = server.getPluginManager()
                .callEvent(new PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block));
        // The block is left as it is whether or not the event is cancelled; on Paper an
        // uncancelled right click can open or toggle the block.
        server.print(player.getName() + " used " + block.getType() + " at " + at(block)
                + (event.isCancelled() ? " (cancelled)" : ""));
    }

    private StandinInventory.View openView(StandinPlayer player) {
        StandinInventory.View view = player.getOpenView();
        if (view == null) {
            throw new LineError(player.getName() + " has no open inventory");
        }
        return view;
    }

    private void click(StandinPlayer player, int slot) {
        StandinInventory.View view = openView(player);
        StandinInventory inventory = view.getTopInventory();
        if (slot < 0 || slot >= inventory.getSize()) {
            throw new LineError("slot " + slot + " is outside the inventory (0-" + (inventory.getSize() - 1) + ")");
        }
        ItemStack item = inventory.getItem(slot);
        InventoryClickEvent event = server.getPluginManager()
                .callEvent(new InventoryClickEvent(view, slot, item, player));
        if (event.isCancelled()) {
            server.print("click cancelled");
        } else if (item == null) {
            server.print(player.getName() + " clicked the empty slot " + slot);
        } else {
            // An uncancelled click just removes the item from the slot here; on Paper the clicked
            // stack is picked up onto the cursor.
            inventory.setItem(slot, null);
            server.print(player.getName() + " took " + item.getType() + " from slot " + slot);
        }
    }

    private void drag(StandinPlayer player) {
        StandinInventory.View view = openView(player);
        InventoryDragEvent event = server.getPluginManager().callEvent(new InventoryDragEvent(view, player));
        // An uncancelled drag changes no slots here; Paper spreads the cursor's items over the
        // dragged slots.
        server.print(event.isCancelled() ? "drag cancelled" : player.getName() + " dragged items");
    }

    private void papi(StandinPlayer player, String[] withText) {
        String text = withText.length > 2 ? withText[2] : "";
        server.print("[papi] " + Placeholders.setPlaceholders(player, text));
    }

    private void waitTicks(long ticks) {
        for (long i = 0; i < ticks; i++) {
            server.tick();
        }
    }
}
