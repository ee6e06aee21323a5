// Host side of the stand-in server: the PersistentDataContainer implementation held by StandinItemMeta.
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class StandinDataContainer implements PersistentDataContainer {
    /** A stored value with the type it was stored as. */
    private record Entry(PersistentDataType<?, ?> type, Object value) {
    }

    private final Map<NamespacedKey, Entry> entries = new HashMap<>();

    public StandinDataContainer copy() {
        StandinDataContainer copy = new StandinDataContainer();
        copy.entries.putAll(entries);
        return copy;
    }

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        entries.put(key, new Entry(type, value));
    }

    /** Throws IllegalArgumentException when the value was stored as another type. */
    @Override
    @SuppressWarnings("unchecked")
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Entry entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (entry.type() != type) {
            throw new IllegalArgumentException(key + " holds a " + entry.type() + ", not a " + type);
        }
        return (C) entry.value();
    }
}
