// Stand-in for the Paper API's org.bukkit.command.CommandSender (members the plug-in calls)
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

public interface CommandSender extends Audience {
    @Override
    void sendMessage(Component message);

    /** Legacy text; § colour codes are dropped. */
    void sendMessage(String message);

    boolean hasPermission(String node);

    boolean isOp();

    String getName();
}
