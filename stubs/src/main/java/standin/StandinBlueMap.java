// Host side of the stand-in server: the BlueMap API with one map, enabled after the plug-ins, and a
// text dump of its marker sets for the console's `bluemap` line.
package standin;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.BlueMapWorld;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.POIMarker;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class StandinBlueMap {
    private static Api current;

    private StandinBlueMap() {
    }

    /** Creates the API with one map of the world, enables it and runs the waiting onEnable consumers. */
    public static void enable(String worldName) {
        Api api = new Api(new WorldMap(worldName));
        synchronized (StandinBlueMap.class) {
            current = api;
        }
        Api.enable(api);
    }

    /** Drops the API and every onEnable consumer. */
    public static void reset() {
        synchronized (StandinBlueMap.class) {
            current = null;
        }
        Api.reset();
    }

    /** One line per marker set, then one per marker in it, sorted by id; empty while not enabled. */
    public static List<String> describe() {
        Api api;
        synchronized (StandinBlueMap.class) {
            api = current;
        }
        List<String> lines = new ArrayList<>();
        if (api == null) {
            return lines;
        }
        for (BlueMapMap map : api.getMaps()) {
            for (Map.Entry<String, MarkerSet> set : new TreeMap<>(map.getMarkerSets()).entrySet()) {
                MarkerSet s = set.getValue();
                lines.add("set " + set.getKey() + " \"" + s.getLabel() + "\" hidden=" + s.isDefaultHidden());
                for (Map.Entry<String, Marker> marker : new TreeMap<>(s.getMarkers()).entrySet()) {
                    lines.add("  " + describe(marker.getKey(), marker.getValue()));
                }
            }
        }
        return lines;
    }

    private static String describe(String id, Marker marker) {
        String head = id + " \"" + marker.getLabel() + "\"";
        if (marker instanceof POIMarker poi) {
            double[] p = poi.getPosition();
            String icon = poi.getIconAddress() == null ? "-" : poi.getIconAddress();
            return "poi " + head + " at " + p[0] + " " + p[1] + " " + p[2] + " icon=" + icon;
        }
        if (marker instanceof ShapeMarker shape) {
            double[][] points = shape.getShape().getPoints();
            double cx = 0;
            double cz = 0;
            for (double[] point : points) {
                cx += point[0];
                cz += point[1];
            }
            cx /= points.length;
            cz /= points.length;
            double radius = 0;
            for (double[] point : points) {
                radius += Math.hypot(point[0] - cx, point[1] - cz);
            }
            radius /= points.length;
            return "circle " + head + " center " + number(cx, 1) + " " + number(cz, 1)
                    + " radius " + number(radius, 1) + " y=" + number(shape.getShapeY(), 2)
                    + " fill=" + color(shape.getFillColor()) + " line=" + color(shape.getLineColor());
        }
        return "marker " + head;
    }

    private static String number(double value, int decimals) {
        String text = String.format(Locale.ROOT, "%." + decimals + "f", value);
        // Avoid "-0.0" for values that round to zero.
        return text.matches("-0\\.0*") ? text.substring(1) : text;
    }

    private static String color(Color c) {
        if (c == null) {
            return "-";
        }
        return String.format(Locale.ROOT, "#%02x%02x%02x/%s", c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha());
    }

    /** The API object; being a subclass, it can reach BlueMapAPI's host hooks. */
    private static final class Api extends BlueMapAPI {
        private final List<BlueMapMap> maps;

        Api(BlueMapMap map) {
            this.maps = List.of(map);
        }

        @Override
        public Collection<BlueMapMap> getMaps() {
            return maps;
        }

        static void enable(Api api) {
            enableApi(api);
        }

        static void reset() {
            resetApi();
        }
    }

    /** The single map, of one world. */
    private static final class WorldMap implements BlueMapMap, BlueMapWorld {
        private final String worldId;
        private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

        WorldMap(String worldId) {
            this.worldId = worldId;
        }

        @Override
        public BlueMapWorld getWorld() {
            return this;
        }

        @Override
        public Map<String, MarkerSet> getMarkerSets() {
            return markerSets;
        }

        @Override
        public String getId() {
            return worldId;
        }
    }
}
