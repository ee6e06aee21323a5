// Stand-in for the BlueMap API's de.bluecolored.bluemap.api.BlueMapAPI: the entry point handed to
// plug-ins once the map renderer is enabled (members the plug-in calls).
package de.bluecolored.bluemap.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public abstract class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE_LISTENERS = new ArrayList<>();
    private static BlueMapAPI instance;

    public abstract Collection<BlueMapMap> getMaps();

    /** Runs the consumer each time the API gets enabled, and at once when it already is. */
    public static void onEnable(Consumer<BlueMapAPI> consumer) {
        BlueMapAPI current;
        synchronized (BlueMapAPI.class) {
            ENABLE_LISTENERS.add(consumer);
            current = instance;
        }
        if (current != null) {
            runConsumer(consumer, current);
        }
    }

    /** For the host: makes the API the enabled one and runs the waiting consumers. */
    protected static void enableApi(BlueMapAPI api) {
        List<Consumer<BlueMapAPI>> listeners;
        synchronized (BlueMapAPI.class) {
            instance = api;
            listeners = new ArrayList<>(ENABLE_LISTENERS);
        }
        for (Consumer<BlueMapAPI> consumer : listeners) {
            runConsumer(consumer, api);
        }
    }

    /** For the host: drops the enabled API and every consumer. */
    protected static synchronized void resetApi() {
        instance = null;
        ENABLE_LISTENERS.clear();
    }

    /** A failing consumer is reported and does not stop the others. */
    private static void runConsumer(Consumer<BlueMapAPI> consumer, BlueMapAPI api) {
        try {
            consumer.accept(api);
        } catch (RuntimeException e) {
            System.err.println("[BlueMap] An onEnable consumer failed:");
            e.printStackTrace();
        }
    }
}
