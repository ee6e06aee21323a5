// Stand-in for the Paper API's org.bukkit.persistence.PersistentDataType: the kind of a stored
// value (only STRING is used).
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {
        @Override
        public String toString() {
            return "STRING";
        }
    };
}
