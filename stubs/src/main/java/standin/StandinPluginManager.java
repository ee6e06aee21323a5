// Stand-in server: the plug-in manager (plug-ins, listeners, events) and the services manager
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandinPluginManager implements PluginManager, ServicesManager {
    private final StandinServer server;
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type) {
    }

    /** A plug-in the host provides itself (Vault, PlaceholderAPI, BlueMap): only a name. */
    static final class HostPlugin extends JavaPlugin {
    }

    StandinPluginManager(StandinServer server) {
        this.server = server;
    }

    void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public List<Plugin> getPlugins() {
        return List.copyOf(plugins);
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    /** Logs "Enabling Name vX" and calls onEnable; a plug-in whose onEnable throws is disabled again. */
    void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getDescription().getFullName(), e);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        if (!(plugin instanceof HostPlugin)) {
            plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        }
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), e);
        }
        handlers.removeIf(h -> h.plugin() == plugin);
        services.values().removeIf(r -> r.getPlugin() == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    /** Registers the listener's public @EventHandler methods that take one event (sorted by name). */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin " + plugin.getName() + " registered a listener while disabled");
        }
        // Only public methods are seen, inherited ones included; Bukkit also registers non-public
        // @EventHandler methods declared by the listener class.
        Method[] methods = listener.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        for (Method method : methods) {
            Class<?>[] params = method.getParameterTypes();
            // The annotation's priority and ignoreCancelled are not read, so handlers run in
            // registration order and get cancelled events too; Bukkit orders by priority and skips
            // cancelled events for ignoreCancelled handlers.
            if (method.isAnnotationPresent(EventHandler.class) && params.length == 1
                    && Event.class.isAssignableFrom(params[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, params[0]));
            }
        }
    }

    /** Hands the event to every handler that accepts it, in registration order; returns the event. */
    public <E extends Event> E callEvent(E event) {
        for (Handler h : handlers) {
            if (!h.type().isInstance(event) || !h.plugin().isEnabled()) {
                continue;
            }
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                h.plugin().getLogger().log(Level.SEVERE,
                        "Could not pass event " + event.getEventName() + " to " + h.plugin().getName(), cause);
            }
        }
        return event;
    }

    public <T> void registerService(Class<T> service, T provider, Plugin plugin) {
        // One provider per service class, and a later registration replaces the earlier one
        // whatever plug-in made it; Bukkit keeps every provider and getRegistration picks the one
        // with the highest ServicePriority.
        services.put(service, new RegisteredServiceProvider<>(service, provider, plugin));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }

    /** Disables every plug-in, the last loaded first. */
    void disableAll() {
        List<Plugin> all = new ArrayList<>(plugins);
        for (int i = all.size() - 1; i >= 0; i--) {
            disablePlugin(all.get(i));
        }
    }
}
