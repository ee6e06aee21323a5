// Stand-in for the Paper API's org.bukkit.scheduler.BukkitScheduler (members the plug-in calls); delays are in ticks
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Runs on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs at once on another thread. */
    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    /** Runs on the main thread after delay ticks (at least one). */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs on other threads after delay ticks, then every period ticks. */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
