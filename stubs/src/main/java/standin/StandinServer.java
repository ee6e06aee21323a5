// Stand-in server: loads the plug-in of the class path and runs it with one world, players,
// a scheduler at 20 ticks a second, and a console that reads lines (see README.md)
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.milkbowl.vault.economy.Economy;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public final class StandinServer implements Server {
    private final File dir;
    private final PrintStream out;
    private final Object printLock = new Object();
    private volatile List<String> captured;
    private final Logger logger = newLogger(null);
    private final StandinScheduler scheduler = new StandinScheduler(this);
    private final StandinPluginManager pluginManager = new StandinPluginManager(this);
    private final StandinWorld world = new StandinWorld("world");
    private final StandinEconomy economy = new StandinEconomy();
    private final StandinConsoleSender console = new StandinConsoleSender(this);
    private final StandinConsole consoleLines = new StandinConsole(this);
    private final List<StandinPlayer> online = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> seenNames = new ConcurrentHashMap<>();
    private final Map<UUID, Map<String, Boolean>> permissions = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>(); // by lower-case name and alias
    private JavaPlugin plugin;
    private boolean stopped;

    /** dir is the server folder; plug-in data folders are dir/plugins/<name>/. */
    public StandinServer(File dir, PrintStream out) {
        this.dir = dir;
        this.out = out;
    }

    /** Host plug-ins, the economy and the world, then the plug-in of plugin.yml, then BlueMap, then one tick. */
    public void start() {
        Bukkit.setServer(this);
        Placeholders.reset();
        StandinBlueMap.reset();
        writeBStatsConfig();
        if (!Boolean.getBoolean("standin.noVault")) { // -Dstandin.noVault=true: a server without an economy
            pluginManager.registerService(Economy.class, economy, addHostPlugin("Vault"));
        }
        addHostPlugin("PlaceholderAPI");
        addHostPlugin("BlueMap");
        try {
            world.load(worldFile());
            if (userCache().exists()) {
                Files.readAllLines(userCache().toPath()).forEach(name -> seenNames.put(offlineUuid(name), name));
            }
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, "Could not read the world folder", e);
        }
        loadPlugin();
        StandinBlueMap.enable(world.getName());
        tick();
    }

    private JavaPlugin addHostPlugin(String name) {
        JavaPlugin host = new StandinPluginManager.HostPlugin();
        host.init(this, new PluginDescriptionFile(name, "1.0"), pluginFolder(name), newLogger(name), Map.of());
        host.setEnabled(true);
        pluginManager.addPlugin(host);
        return host;
    }

    /** The world's blocks, kept across restarts like a server's world folder. */
    private File worldFile() {
        return new File(dir, "world/blocks.txt");
    }

    /** The names of the players seen so far, so that they are known after a restart. */
    private File userCache() {
        return new File(dir, "world/players.txt");
    }

    private File pluginFolder(String name) {
        return new File(new File(dir, "plugins"), name);
    }

    /** A server owner's setting: bStats sends nothing. */
    private void writeBStatsConfig() {
        File file = new File(pluginFolder("bStats"), "config.yml");
        if (!file.exists()) {
            try {
                Files.createDirectories(file.getParentFile().toPath());
                Files.writeString(file.toPath(), "enabled: false\n");
            } catch (IOException e) {
                logger.log(Level.WARNING, "Could not write " + file, e);
            }
        }
    }

    /** Reads plugin.yml of the class path, creates the main class, registers its commands, enables it. */
    @SuppressWarnings("unchecked")
    private void loadPlugin() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = StandinServer.class.getClassLoader();
        }
        URL url = loader.getResource("plugin.yml");
        if (url == null) {
            logger.warning("No plugin.yml on the class path: no plug-in loaded");
            return;
        }
        try {
            Map<String, Object> yml;
            try (InputStream in = url.openStream()) {
                yml = new Yaml().load(in);
            }
            String name = String.valueOf(yml.get("name"));
            String version = String.valueOf(yml.get("version"));
            Map<String, Object> perms = (Map<String, Object>) yml.getOrDefault("permissions", Map.of());
            perms.forEach((node, props) -> {
                Object def = props instanceof Map<?, ?> m ? m.get("default") : null;
                permissionDefaults.put(node, def == null ? "op" : String.valueOf(def).toLowerCase(Locale.ROOT));
            });
            Class<?> main = Class.forName(String.valueOf(yml.get("main")), true, loader);
            plugin = (JavaPlugin) main.getDeclaredConstructor().newInstance();
            Map<String, PluginCommand> own = new LinkedHashMap<>();
            Map<String, Object> cmds = (Map<String, Object>) yml.getOrDefault("commands", Map.of());
            cmds.forEach((label, value) -> {
                Map<String, Object> props = value instanceof Map<?, ?> ? (Map<String, Object>) value : Map.of();
                PluginCommand command = new PluginCommand(label, plugin);
                Object aliases = props.getOrDefault("aliases", List.of());
                command.setAliases(aliases instanceof List<?> list ? list.stream().map(String::valueOf).toList()
                        : List.of(String.valueOf(aliases)));
                command.setUsage(String.valueOf(props.getOrDefault("usage", command.getUsage())));
                own.put(label.toLowerCase(Locale.ROOT), command);
            });
            plugin.init(this, new PluginDescriptionFile(name, version), pluginFolder(name), newLogger(name), own);
            commands.putAll(own);
            own.values().forEach(c -> c.getAliases().forEach(a -> commands.putIfAbsent(a.toLowerCase(Locale.ROOT), c)));
            pluginManager.addPlugin(plugin);
            pluginManager.enablePlugin(plugin);
        } catch (Exception | LinkageError e) {
            logger.log(Level.SEVERE, "Could not load the plug-in of " + url, e);
        }
    }

    /** Runs one console line on this thread (the main thread); returns every line printed meanwhile. */
    public List<String> run(String line) {
        List<String> lines = new ArrayList<>();
        captured = lines;
        try {
            scheduler.awaitAsync();
            consoleLines.handle(line);
            scheduler.awaitAsync();
        } finally {
            synchronized (printLock) {
                captured = null;
            }
        }
        return lines;
    }

    public void tick() {
        scheduler.tick();
    }

    /** Disables the plug-ins (onDisable), saves the world, cancels every task and stops the async pool. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        scheduler.awaitAsync();
        pluginManager.disableAll();
        try {
            world.save(worldFile());
            Files.write(userCache().toPath(), seenNames.values());
        } catch (IOException e) {
            logger.log(Level.WARNING, "Could not write the world folder", e);
        }
        scheduler.shutdown();
        online.forEach(StandinPlayer::quit);
        online.clear();
    }

    /** Prints to out, and into the list of run() while it runs; multi-line text gives several lines. */
    public void print(String text) {
        synchronized (printLock) {
            for (String line : text.split("\\R", -1)) {
                out.println(line);
                if (captured != null) {
                    captured.add(line);
                }
            }
            out.flush();
        }
    }

    /** A logger printing "[LEVEL] [name] message" (no name tag for null), then a thrown exception's trace. */
    Logger newLogger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.setLevel(Level.INFO);
        SimpleFormatter formatter = new SimpleFormatter();
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String tag = name == null ? "" : "[" + name + "] ";
                print("[" + record.getLevel().getName() + "] " + tag + formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    print(trace.toString().stripTrailing());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    public Logger getLogger() {
        return logger;
    }

    static String plain(Component component) {
        return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component);
    }

    static String stripCodes(String text) {
        return text.replaceAll("§.?", "");
    }

    /** The UUID of an offline-mode server: the same for a name after a restart. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The player joins at 0.5 64 0.5 in "world" (PlayerJoinEvent). */
    public StandinPlayer join(String name, boolean op) {
        StandinPlayer player = new StandinPlayer(this, name, op, new Location(world, 0.5, 64, 0.5, 0f, 0f));
        seenNames.put(player.getUniqueId(), name);
        online.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        print(name + " joined the game");
        return player;
    }

    public void quit(StandinPlayer player) {
        player.quit();
        online.remove(player);
        print(player.getName() + " left the game");
    }

    /** Grants or denies a node to the player with this UUID, online or not. */
    public void setPermission(UUID player, String node, boolean value) {
        permissions.computeIfAbsent(player, k -> new ConcurrentHashMap<>()).put(node, value);
    }

    Boolean permissionOverride(UUID player, String node) {
        Map<String, Boolean> set = permissions.get(player);
        return set == null ? null : set.get(node);
    }

    /** plugin.yml's default of the node (true, false, op, not op), or null when it is not declared. */
    String permissionDefault(String node) {
        return permissionDefaults.get(node);
    }

    public StandinConsoleSender getConsoleSender() {
        return console;
    }

    public StandinEconomy getEconomy() {
        return economy;
    }

    public StandinWorld getWorld() {
        return world;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** The sender types "/label args": runs the executor, prints the usage on false. */
    public void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        String label = parts.length == 0 ? "" : parts[0];
        PluginCommand command = command(label);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        if (!command.getPlugin().isEnabled()) {
            sender.sendMessage("Plugin " + command.getPlugin().getName() + " is disabled");
            return;
        }
        try {
            if (!command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length))
                    && !command.getUsage().isEmpty()) {
                for (String line : command.getUsage().replace("<command>", label).split("\\R")) {
                    sender.sendMessage(line);
                }
            }
        } catch (Throwable e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            command.getPlugin().getLogger().log(Level.SEVERE,
                    "Unhandled exception executing command '" + label + "'", e);
        }
    }

    /** Completions for "/label args" (a trailing empty argument counts); null answers give player names. */
    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ", -1);
        PluginCommand command = command(parts[0]);
        if (command == null || parts.length == 1 || !command.getPlugin().isEnabled()) {
            return List.of();
        }
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        List<String> answer;
        try {
            answer = command.tabComplete(sender, parts[0], args);
        } catch (Throwable e) {
            command.getPlugin().getLogger().log(Level.SEVERE,
                    "Unhandled exception completing command '" + parts[0] + "'", e);
            return List.of();
        }
        if (answer == null) {
            String last = args[args.length - 1].toLowerCase(Locale.ROOT);
            answer = online.stream().map(Player::getName)
                    .filter(n -> n.toLowerCase(Locale.ROOT).startsWith(last)).toList();
        }
        return answer;
    }

    private PluginCommand command(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public StandinPluginManager getServicesManager() {
        return pluginManager;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    /** Exact name ignoring case, else the first online player whose name starts with it. */
    @Override
    public StandinPlayer getPlayer(String name) {
        StandinPlayer exact = onlinePlayer(name);
        // A name with no exact match goes to the first online player, in join order, whose name
        // starts with it; Bukkit's server instead picks, among the players whose names start with
        // it, the one whose name is closest in length to the name given.
        return exact != null ? exact : online.stream()
                .filter(p -> p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT)))
                .findFirst().orElse(null);
    }

    /** The online player of exactly this name (ignoring case), or null. */
    public StandinPlayer onlinePlayer(String name) {
        return online.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public StandinPlayer getPlayer(UUID id) {
        return online.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player, else an offline player with the name seen during this run, or a null name. */
    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = getPlayer(id);
        return player != null ? player : new StandinOfflinePlayer(id, seenNames.get(id));
    }

    @Override
    public World getWorld(String name) {
        // The name must match exactly, case included, and only the one world exists; Bukkit looks
        // worlds up by name ignoring case.
        return world.getName().equals(name) ? world : null;
    }

    @Override
    public Inventory createInventory(InventoryHolder holder, int size, Component title) {
        return new StandinInventory(holder, size, title);
    }

    @Override
    public String getName() {
        return "StandinServer";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public boolean getOnlineMode() {
        // Always false in this stub, which fits the offline-mode UUIDs of offlineUuid; a Bukkit
        // server returns the online-mode setting of its configuration.
        return false;
    }

    @Override
    public Collection<StandinPlayer> getOnlinePlayers() {
        return List.copyOf(online);
    }

    /**
     * The current directory is the server folder. Lines come from stdin (echoed as "> line"); the
     * main thread runs 20 ticks a second and handles waiting lines between ticks; "wait N" holds
     * the lines after it for N ticks; "stop" or the end of input stops the server.
     */
    public static void main(String[] args) throws InterruptedException {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandinServer server = new StandinServer(new File("").getAbsoluteFile(), out);
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        String end = new String("end of input");
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException e) {
                out.println("[WARNING] stdin: " + e);
            }
            lines.add(end);
        }, "standin-console");
        reader.setDaemon(true);
        server.start();
        reader.start();
        long hold = 0;
        long next = System.nanoTime();
        running:
        while (true) {
            while (hold == 0 && !lines.isEmpty()) {
                String line = lines.take();
                if (line == end) {
                    break running;
                }
                if (line.isBlank()) {
                    continue;
                }
                server.print("> " + line.strip());
                String[] words = line.strip().split("\\s+");
                if (words[0].equals("stop")) {
                    break running;
                } else if (words[0].equals("wait") && words.length == 2 && words[1].matches("\\d+")) {
                    hold = Long.parseLong(words[1]);
                } else {
                    server.run(line);
                }
            }
            server.tick();
            if (hold > 0) {
                hold--;
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
            } else {
                next = System.nanoTime();
            }
        }
        server.stop();
        out.flush();
        System.exit(0);
    }
}
