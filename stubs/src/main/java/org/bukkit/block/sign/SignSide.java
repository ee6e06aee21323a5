// Stand-in for the Paper API's org.bukkit.block.sign.SignSide (members the plug-in calls)
package org.bukkit.block.sign;

import net.kyori.adventure.text.Component;

public interface SignSide {
    Component line(int index);
}
