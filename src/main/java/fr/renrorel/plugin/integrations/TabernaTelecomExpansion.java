/*
 * Supplies PlaceholderAPI values for a player's signal bars, subscribed carrier, roaming carrier
 * and connection delay. The signal, roaming and speed values each run their own best-signal
 * calculation through SignalCalculator. Transmitter labels and speeds come from the tower manager,
 * and carrier lookups go through the carrier manager.
 */
package fr.renrorel.plugin.integrations;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.utils.SignalCalculator;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TabernaTelecomExpansion extends PlaceholderExpansion {

    private final TelecomPlugin plugin;

    public TabernaTelecomExpansion(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    @NotNull
    public String getIdentifier() {
        // Placeholders are requested as %tabernatelecom_<param>%, for example
        // %tabernatelecom_signal%.
        return "tabernatelecom";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "TelecomTeam";
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getPluginMeta().getVersion();
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads.
        return true;
    }

    @Override
    public @Nullable String onPlaceholderRequest(Player player, @NotNull String params) {
        if (player == null) {
            return "";
        }

        // Parameters match regardless of case; unknown ones return null, which PlaceholderAPI
        // treats as not handled.
        switch (params.toLowerCase()) {
            case "signal":
                SignalCalculator.SignalResult result = SignalCalculator.calculateBestSignal(player, plugin);
                String label = "";
                int signal = 0;

                if (result.transmitter != null) {
                    label = plugin.getTowerManager().getTowerLabel(result.transmitter.getType());
                    double rawSignal = result.strength;

                    // Map the raw strength to 0-5 bars
                    if (rawSignal <= 0.0) {
                        signal = 0;
                    } else if (rawSignal <= 0.2) {
                        signal = 1;
                    } else if (rawSignal <= 0.4) {
                        signal = 2;
                    } else if (rawSignal <= 0.6) {
                        signal = 3;
                    } else if (rawSignal <= 0.8) {
                        signal = 4;
                    } else {
                        signal = 5;
                    }
                }
                return formatSignal(signal, label);

            case "carrier":
                return getSubscribedCarrier(player);

            case "roaming_carrier":
                return getRoamingCarrier(player);

            case "speed":
                return getSpeed(player);

            default:
                return null;
        }
    }

    /**
     * Builds five bars in ampersand codes, red for 0-1 lit bars, yellow for 2-3 and green for 4-5,
     * with unlit bars dark gray, then returns them as section-sign codes. Example: 3 gives three
     * yellow bars and two gray ones.
     */
    private String formatSignal(int signal, String label) {
        String color;
        if (signal <= 1) color = "&c";
        else if (signal <= 3) color = "&e";
        else color = "&a";

        StringBuilder bars = new StringBuilder("&f[");
        for (int i = 1; i <= 5; i++) {
            if (i <= signal) {
                bars.append(color).append("■");
            } else {
                bars.append("&8■");
            }
        }
        bars.append("&f]");

        // With no bars, a red antenna symbol replaces the label, including when a transmitter was
        // found at strength 0 or less.
        if (signal == 0) {
            Component c = Component.text("📡 ", NamedTextColor.RED)
                    .append(LegacyComponentSerializer.legacyAmpersand().deserialize(bars.toString()));
            return LegacyComponentSerializer.legacySection().serialize(c);
        }

        Component c = Component.text(label + " ", NamedTextColor.WHITE)
                .append(LegacyComponentSerializer.legacyAmpersand().deserialize(bars.toString()));
        return LegacyComponentSerializer.legacySection().serialize(c);
    }

    private String getSubscribedCarrier(Player player) {
        // Returns the first subscribed carrier in the manager's listing order, or "None" when
        // there is none.
        Carrier c = plugin.getCarrierManager().getAllCarriers().stream()
                .filter(carrier -> carrier.isSubscribed(player.getUniqueId()))
                .findFirst()
                .orElse(null);
        return c != null ? c.getName() : "None";
    }

    private String getRoamingCarrier(Player player) {
        SignalCalculator.SignalResult result = SignalCalculator.calculateBestSignal(player, plugin);

        if (result.transmitter != null) {
            Carrier connectedCarrier = plugin.getCarrierManager().getCarrier(result.carrierId);
            if (connectedCarrier == null) {
                return "";
            }

            String subscribed = getSubscribedCarrier(player);

            // The comparison is by name, so a player with no subscription sees any connected
            // carrier whose name is not "None".
            if (!connectedCarrier.getName().equals(subscribed)) {
                return connectedCarrier.getName();
            }
        }
        return "";
    }

    private String getSpeed(Player player) {
        SignalCalculator.SignalResult result = SignalCalculator.calculateBestSignal(player, plugin);

        if (result.transmitter == null || result.strength <= 0) {
            return "N/A";
        }

        // Weaker signal increases the delay, up to twice the base speed
        double baseSpeed = plugin.getTowerManager().getTowerSpeed(result.transmitter.getType());
        // Example: base 2.0 at strength 0.5 gives 3.0, printed as "3.0s"; String.format uses the
        // default locale, so the decimal separator can vary.
        double delaySeconds = baseSpeed * (2.0 - result.strength);

        return String.format("%.1fs", delaySeconds);
    }
}
