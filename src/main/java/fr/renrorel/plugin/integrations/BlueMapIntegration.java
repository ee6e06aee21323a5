/*
 * Draws the plugin's antenna sites and their coverage on every BlueMap map once BlueMap reports it
 * is enabled. register hooks the enable callback, keeps the API handle and may start an
 * asynchronous refresh timer, while requestUpdate and the public updateMarkers refresh on demand.
 * Each refresh rebuilds two marker sets for each map and carrier: one of site points and one of
 * range circles. Sites, transmitter types, ranges, speeds and icons come from the tower manager,
 * and colours come from the carrier settings. Until the enable callback has run, api stays null
 * and the public refresh methods do nothing.
 */
package fr.renrorel.plugin.integrations;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import de.bluecolored.bluemap.api.math.Shape;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.core.Transmitter;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.scheduler.BukkitTask;

public class BlueMapIntegration {

    private final TelecomPlugin plugin;
    /**
     * Set only inside the BlueMap enable callback; null means BlueMap has not come up yet.
     */
    private BlueMapAPI api;
    /**
     * Kept so that a repeated enable can cancel the previous timer; stays null when the interval
     * is zero or less.
     */
    private BukkitTask updateTask;

    public BlueMapIntegration(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Language messages are components, so the plain-text serializer turns them into the plain
     * strings that BlueMap labels and logger lines take.
     */
    private String lang(String key) {
        return PlainTextComponentSerializer.plainText()
                .serialize(plugin.getLanguageManager().getMessage(key));
    }

    private String lang(String key, String p, String v) {
        return PlainTextComponentSerializer.plainText()
                .serialize(plugin.getLanguageManager().getMessage(key, p, v));
    }

    private String lang(String key, Map<String, String> placeholders) {
        return PlainTextComponentSerializer.plainText()
                .serialize(plugin.getLanguageManager().getMessage(key, placeholders));
    }

    public void register() {
        // BlueMap can call this again after it reloads, so everything inside has to tolerate
        // running more than once.
        BlueMapAPI.onEnable(api -> {
            // Ignores an enable that arrives after this plugin has been disabled, so no timer is
            // scheduled for it.
            if (!plugin.isEnabled()) return;

            this.api = api;
            plugin.getLogger().info(lang("bluemap_detected"));
            // Draws right away if it can; when towers or carriers are not loaded yet, this only
            // logs, and the markers wait for the timer or a later requestUpdate call.
            requestUpdate();

            // Config value is in seconds; scheduler works in ticks
            long interval = plugin.getConfigManager().getConfig().getLong("integrations.bluemap.updateInterval", 600) * 20L;

            // A value of zero or less turns the periodic refresh off. For example, the default 600
            // s becomes 12000 ticks. The timer of an earlier enable (BlueMap reloaded) stops first.
            if (updateTask != null) updateTask.cancel();
            if (interval > 0) {
                updateTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, () -> {
                    try {
                        // The timer skips requestUpdate's loaded checks and draws directly; any
                        // exception becomes a single warning line with its message.
                        updateMarkers(api);
                    } catch (Exception e) {
                        plugin.getLogger().warning(lang("bluemap_update_error", "error", e.getMessage()));
                    }
                }, interval, interval);
            }
        });
    }

    /**
     * Draws only when the API handle exists and both towers and carriers report loaded, and it
     * logs which check stopped it. Drawing errors are logged as severe with a stack trace instead
     * of reaching the caller.
     */
    public void requestUpdate() {
        if (api == null) return;
        if (!plugin.getTowerManager().isTowersLoaded()) {
            plugin.getLogger().info(lang("bluemap_skip_towers"));
            return;
        }
        if (!plugin.getCarrierManager().isCarriersLoaded()) {
            plugin.getLogger().info(lang("bluemap_skip_carriers"));
            return;
        }

        plugin.getLogger().info(lang("bluemap_ready"));
        try {
            updateMarkers(api);
            plugin.getLogger().info(lang("bluemap_success"));
        } catch (Exception e) {
            plugin.getLogger().severe(lang("bluemap_failed", "error", e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Has none of requestUpdate's loaded checks or error handling, so exceptions reach the caller.
     */
    public void updateMarkers() {
        if (api != null) {
            updateMarkers(api);
        }
    }

    /**
     * For each map and carrier, gets or creates the two sets, empties them and refills them from
     * every site that carries this carrier in the map's world. Emptying first makes sites or
     * transmitters removed since the last run disappear.
     */
    private void updateMarkers(BlueMapAPI api) {
        boolean defaultHidden = plugin.getConfigManager().getConfig().getBoolean("integrations.bluemap.defaultHidden", false);
        boolean debug = plugin.getConfigManager().getConfig().getBoolean("integrations.bluemap.debug", false);

        api.getMaps().forEach(map -> {
            for (Carrier carrier : plugin.getCarrierManager().getAllCarriers()) {
                // Example: carrier "Blue Net" gives the set ids
                // tabernatelecom_carrier_blue_net_towers and
                // tabernatelecom_carrier_blue_net_coverage.
                String idClean = carrier.getName().toLowerCase().replace(" ", "_");
                String towersSetId = "tabernatelecom_carrier_" + idClean + "_towers";
                String coverageSetId = "tabernatelecom_carrier_" + idClean + "_coverage";
                String towersLabel = lang("bluemap_label_sites", "carrier", carrier.getName());
                String coverageLabel = lang("bluemap_label_coverage", "carrier", carrier.getName());

                if (debug) {
                    plugin.getLogger().info(lang("bluemap_processing", Map.of("carrier", carrier.getName(), "uuid", carrier.getUuid().toString())));
                }

                // computeIfAbsent reuses an existing set, so its label and hidden state stay as
                // first built even if the language or config changes later.
                MarkerSet towersSet = map.getMarkerSets().computeIfAbsent(towersSetId, id ->
                        MarkerSet.builder().label(towersLabel).defaultHidden(defaultHidden).build());
                MarkerSet coverageSet = map.getMarkerSets().computeIfAbsent(coverageSetId, id ->
                        MarkerSet.builder().label(coverageLabel).defaultHidden(defaultHidden).build());

                towersSet.getMarkers().clear();
                coverageSet.getMarkers().clear();

                // Falls back to blue when the carrier colour is not a valid hex value
                String hexColor = carrier.getCarrierSettings().getColor();
                int rVal = 0, gVal = 0, bVal = 255;
                try {
                    if (hexColor.startsWith("#")) {
                        hexColor = hexColor.substring(1);
                    }
                    // Example: "#FF8800" gives red 255, green 136, blue 0. A value that fails
                    // part-way keeps the channels parsed before the failure, so "FFZZ00" gives red
                    // 255, green 0, blue 255.
                    rVal = Integer.parseInt(hexColor.substring(0, 2), 16);
                    gVal = Integer.parseInt(hexColor.substring(2, 4), 16);
                    bVal = Integer.parseInt(hexColor.substring(4, 6), 16);
                } catch (Exception e) {
                    plugin.getLogger().warning(lang("bluemap_invalid_color", Map.of("carrier", carrier.getName(), "color", hexColor)));
                }

                // Coverage circles get a 15% opaque fill and a fully opaque outline in the same
                // colour.
                float alpha = 0.15f;
                Color fillColor = new Color(rVal, gVal, bVal, alpha);
                Color lineColor = new Color(rVal, gVal, bVal, 1.0f);

                String mapWorldId = map.getWorld().getId();

                for (AntennaSite site : plugin.getTowerManager().getAllSites()) {
                    // A site gets no markers for this carrier when it has none of the carrier's
                    // transmitters or when its location has no world.
                    List<Transmitter> transmitters = site.getTransmitters(carrier.getUuid());
                    if (transmitters.isEmpty()) continue;
                    if (site.getLocation().getWorld() == null) continue;

                    String siteWorldName = site.getLocation().getWorld().getName();
                    String siteWorldUID = site.getLocation().getWorld().getUID().toString();

                    // BlueMap world ids may be the world name, its UID, or "name#dimension"
                    boolean match = false;
                    if (mapWorldId.equals(siteWorldName)) {
                        match = true;
                    } else if (mapWorldId.equals(siteWorldUID)) {
                        match = true;
                    } else if (mapWorldId.startsWith(siteWorldName + "#")) {
                        match = true;
                    }

                    if (!match) continue;

                    // Lists each type once, in ascending order of tower speed value, and that
                    // order is used by both the joined label and the circles below.
                    List<String> types = transmitters.stream()
                            .map(Transmitter::getType)
                            .distinct()
                            .sorted((t1, t2) -> Double.compare(
                                    plugin.getTowerManager().getTowerSpeed(t1),
                                    plugin.getTowerManager().getTowerSpeed(t2)))
                            .collect(Collectors.toList());

                    // Example: two types labelled A and B give "A/B".
                    String typeLabel = types.stream()
                            .map(t -> plugin.getTowerManager().getTowerLabel(t))
                            .collect(Collectors.joining("/"));

                    String label = lang("bluemap_label_site_info", Map.of("carrier", carrier.getName(), "id", site.getId(), "types", typeLabel));

                    // Use the icon of the fastest transmitter type that defines one
                    String customIcon = null;
                    double minSpeed = Double.MAX_VALUE;
                    for (String type : types) {
                        double s = plugin.getTowerManager().getTowerSpeed(type);
                        if (s < minSpeed) {
                            minSpeed = s;
                            String icon = plugin.getTowerManager().getTowerPoiIcon(type);
                            if (icon != null && !icon.isEmpty()) {
                                customIcon = icon;
                            }
                        }
                    }

                    String poiId = "site_" + site.getId() + "_" + carrier.getUuid().toString();
                    POIMarker.Builder poiBuilder = POIMarker.builder()
                            .label(label)
                            .position(site.getLocation().getX(), site.getLocation().getY() + 2.0, site.getLocation().getZ());

                    if (customIcon != null) {
                        // If the builder rejects the icon, the error is swallowed and the marker
                        // is built without the custom icon.
                        try {
                            poiBuilder.icon(customIcon, 16, 32);
                        } catch (Exception ignored) {
                        }
                    }

                    towersSet.getMarkers().put(poiId, poiBuilder.build());

                    for (String type : types) {
                        double rangeVal = plugin.getTowerManager().getTowerRange(type);
                        String tLabel = plugin.getTowerManager().getTowerLabel(type);

                        float x = (float) site.getLocation().getX();
                        float z = (float) site.getLocation().getZ();
                        float r = (float) rangeVal;

                        // Draws one circle per transmitter type, centred on the site and
                        // approximated with 64 points, using the configured range directly as the
                        // radius.
                        Shape circle = Shape.createCircle(x, z, r, 64);
                        String shapeId = "range_" + site.getId() + "_" + carrier.getUuid() + "_" + type;

                        // Smaller ranges are drawn slightly higher so they stay visible above larger ones
                        float y = (float) site.getLocation().getY() + 0.1f;
                        if (rangeVal < 1000.0) {
                            // Example: range 200 puts the circle at Y + 0.1 + 0.08 = Y + 0.18;
                            // range 1000 or more stays at Y + 0.1.
                            y += (float) ((1000.0 - rangeVal) * 0.0001);
                        }

                        ShapeMarker rangeMarker = ShapeMarker.builder()
                                .shape(circle, y)
                                .label(lang("bluemap_label_range", "type", tLabel))
                                .fillColor(fillColor)
                                .lineColor(lineColor)
                                .depthTestEnabled(false)
                                .build();

                        coverageSet.getMarkers().put(shapeId, rangeMarker);
                    }
                }
            }
        });
    }
}
