// Stand-in server: a player known only by UUID (and by name when seen during this run)
package standin;

import java.util.UUID;
import org.bukkit.OfflinePlayer;

public record StandinOfflinePlayer(UUID getUniqueId, String getName) implements OfflinePlayer {
}
