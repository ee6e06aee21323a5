// Stand-in server: the console as a command sender; it has every permission
package standin;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;

public final class StandinConsoleSender implements CommandSender {
    private final StandinServer server;

    StandinConsoleSender(StandinServer server) {
        this.server = server;
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[console] " + StandinServer.plain(message));
    }

    @Override
    public void sendMessage(String message) {
        server.print("[console] " + StandinServer.stripCodes(message));
    }

    @Override
    public boolean hasPermission(String node) {
        // Grants every node, even one whose default is false, which Bukkit denies the console.
        return true;
    }

    @Override
    public boolean isOp() {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }
}
