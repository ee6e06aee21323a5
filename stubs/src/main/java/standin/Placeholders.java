// Host side of the stand-in server: PlaceholderAPI's registry of expansions and its text filling.
package standin;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

public final class Placeholders {
    /** %identifier_params%: the identifier has no '_', '%' or space; params have no '%'. */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");

    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new HashMap<>();

    private Placeholders() {
    }

    public static synchronized void register(PlaceholderExpansion expansion) {
        EXPANSIONS.put(expansion.getIdentifier().toLowerCase(Locale.ROOT), expansion);
    }

    /** Forgets every expansion. */
    public static synchronized void reset() {
        EXPANSIONS.clear();
    }

    private static synchronized PlaceholderExpansion find(String identifier) {
        return EXPANSIONS.get(identifier.toLowerCase(Locale.ROOT));
    }

    /** The text with each known placeholder replaced by its expansion's answer. */
    public static String setPlaceholders(Player player, String text) {
        Matcher m = PLACEHOLDER.matcher(text);
        StringBuilder result = new StringBuilder();
        while (m.find()) {
            PlaceholderExpansion expansion = find(m.group(1));
            String value = expansion == null ? null : expansion.onPlaceholderRequest(player, m.group(2));
            m.appendReplacement(result, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(result);
        return result.toString();
    }
}
