// Stand-in for the Paper API's org.bukkit.inventory.meta.ItemMeta: an item's display name, lore
// and stored data (members the plug-in and the stand-in server call).
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.persistence.PersistentDataContainer;

public interface ItemMeta {
    /** Null when the item has no custom name. */
    Component displayName();

    void displayName(Component name);

    /** Null when the item has no lore. */
    List<Component> lore();

    void lore(List<? extends Component> lore);

    boolean hasLore();

    PersistentDataContainer getPersistentDataContainer();
}
