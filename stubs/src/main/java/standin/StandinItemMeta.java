// Host side of the stand-in server: the one ItemMeta implementation (org.bukkit.inventory.meta.ItemMeta).
package standin;

import java.util.ArrayList;
import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

public class StandinItemMeta implements ItemMeta {
    private Component displayName;
    private List<Component> lore;
    private final StandinDataContainer data;

    public StandinItemMeta() {
        this.data = new StandinDataContainer();
    }

    private StandinItemMeta(StandinItemMeta source) {
        this.displayName = source.displayName;
        this.lore = source.lore == null ? null : new ArrayList<>(source.lore);
        this.data = source.data.copy();
    }

    /** A copy of a meta made by this stand-in. */
    public static StandinItemMeta copyOf(ItemMeta meta) {
        if (!(meta instanceof StandinItemMeta standin)) {
            throw new IllegalArgumentException("Not an item meta of this server: " + meta);
        }
        return standin.copy();
    }

    /**
     * A copy keeps the display name and gets its own lore list and data container; Bukkit's
     * ItemMeta offers the same through clone().
     */
    public StandinItemMeta copy() {
        return new StandinItemMeta(this);
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component name) {
        this.displayName = name;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    /** Null or an empty list removes the lore. */
    @Override
    public void lore(List<? extends Component> lines) {
        this.lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }
}
