// Stand-in for the Paper API's org.bukkit.scheduler.BukkitRunnable: a task that schedules itself
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        if (task != null) {
            throw new IllegalStateException("Already scheduled");
        }
        task = Bukkit.getScheduler().runTaskLater(plugin, this, delay);
        return task;
    }

    /**
     * Cancelling an unscheduled task does nothing here; Paper throws IllegalStateException.
     */
    public synchronized void cancel() {
        if (task != null) {
            task.cancel();
        }
    }
}
