// Stand-in for the Paper API's org.bukkit.OfflinePlayer (members the plug-in calls)
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {
    /** Null when the server has never seen this player. */
    String getName();

    UUID getUniqueId();
}
