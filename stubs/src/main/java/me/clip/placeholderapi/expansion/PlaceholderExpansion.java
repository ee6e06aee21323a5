// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: a plug-in's
// provider of %identifier_params% placeholders.
package me.clip.placeholderapi.expansion;

import org.bukkit.entity.Player;
import standin.Placeholders;

public abstract class PlaceholderExpansion {
    /** The part before the first '_' in the placeholders it serves. */
    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether the expansion stays registered across PlaceholderAPI reloads. */
    public boolean persist() {
        return false;
    }

    /** The placeholder's text for the params after "identifier_"; null when not handled. */
    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Registers the expansion, replacing one with the same identifier. */
    public boolean register() {
        Placeholders.register(this);
        return true;
    }
}
