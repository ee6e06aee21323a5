// Stand-in server: the scheduler; tick() runs main-thread tasks, async tasks run on a thread pool
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Time here moves only when tick() is called, one tick per call, whereas Bukkit's scheduler
 * advances about twenty ticks a second by itself.
 */
public final class StandinScheduler implements BukkitScheduler {
    /** How long a wait for async tasks may last before the server goes on without them. */
    static final long WAIT_MILLIS = 30_000;

    private final StandinServer server;
    private final AtomicInteger threadCount = new AtomicInteger();
    private final ExecutorService pool = Executors.newCachedThreadPool(body -> {
        Thread thread = new Thread(body, "standin-async-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final List<Task> tasks = new ArrayList<>(); // waiting tasks in scheduling order
    private long currentTick;
    private int nextId = 1;
    private int running; // one-shot async runs not finished yet

    StandinScheduler(StandinServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id;
        final Plugin plugin;
        final Runnable body;
        final boolean async;
        final long period; // 0 = runs once
        long due;
        volatile boolean cancelled;

        Task(Plugin plugin, Runnable body, boolean async, long due, long period) {
            this.id = nextId++;
            this.plugin = plugin;
            this.body = body;
            this.async = async;
            this.due = due;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (StandinScheduler.this) {
                tasks.remove(this);
            }
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, false, 1, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, false, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, true, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t;
        synchronized (this) {
            checkEnabled(plugin);
            t = new Task(plugin, task, true, currentTick, 0);
        }
        launch(t);
        return t;
    }

    private synchronized Task schedule(Plugin plugin, Runnable body, boolean async, long delay, long period) {
        checkEnabled(plugin);
        Task t = new Task(plugin, body, async, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    private static void checkEnabled(Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Throws IllegalStateException where Bukkit throws IllegalPluginAccessException, so
            // code catching that type misses it here.
            throw new IllegalStateException("Plugin " + plugin.getName() + " tried to schedule a task while disabled");
        }
    }

    /** One tick: wait for async runs, run the due main-thread tasks, start the due async runs, wait again. */
    public void tick() {
        // Bukkit's main thread does not wait for async tasks; here a tick returns only once every
        // run launched before or during it has ended, or a wait of WAIT_MILLIS has run out.
        awaitAsync();
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task t : new ArrayList<>(tasks)) {
                if (t.due <= currentTick) {
                    due.add(t);
                    if (t.period > 0) {
                        t.due += t.period;
                    } else {
                        tasks.remove(t);
                    }
                }
            }
        }
        for (Task t : due) {
            if (!t.async && !t.cancelled) {
                runBody(t);
            }
        }
        for (Task t : due) {
            if (t.async && !t.cancelled) {
                launch(t);
            }
        }
        awaitAsync();
    }

    /** Runs one async run on the pool; it counts as running until it ends. */
    private void launch(Task t) {
        synchronized (this) {
            running++;
        }
        try {
            pool.execute(() -> {
                try {
                    if (!t.cancelled) {
                        runBody(t);
                    }
                } finally {
                    finished();
                }
            });
        } catch (RejectedExecutionException e) {
            finished();
        }
    }

    private synchronized void finished() {
        running--;
        notifyAll();
    }

    private void runBody(Task t) {
        try {
            t.body.run();
        } catch (Throwable e) {
            t.plugin.getLogger().log(Level.WARNING,
                    "Task #" + t.id + " of " + t.plugin.getName() + " threw an exception", e);
        }
    }

    /** Waits until no one-shot async run is going on, for WAIT_MILLIS at most. */
    public synchronized void awaitAsync() {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (running > 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                server.getLogger().warning(running + " async task(s) still running after "
                        + WAIT_MILLIS / 1000 + " s; going on");
                return;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Drops every waiting task of the plug-in; runs already started go on. */
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.removeIf(t -> {
            if (t.plugin == plugin) {
                t.cancelled = true;
            }
            return t.cancelled;
        });
    }

    /** Drops every task and stops the pool, waiting a few seconds for runs still going. */
    void shutdown() {
        synchronized (this) {
            tasks.forEach(t -> t.cancelled = true);
            tasks.clear();
        }
        pool.shutdown();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
