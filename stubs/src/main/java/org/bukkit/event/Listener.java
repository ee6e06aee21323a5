// Stand-in for the Paper API's org.bukkit.event.Listener: a class holding @EventHandler methods
package org.bukkit.event;

public interface Listener {
}
