// Stand-in for the Paper API's org.bukkit.event.Cancellable
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
