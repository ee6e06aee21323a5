// Stand-in for the BlueMap API's de.bluecolored.bluemap.api.BlueMapMap: one rendered map and its marker sets.
package de.bluecolored.bluemap.api;

import java.util.Map;
import de.bluecolored.bluemap.api.markers.MarkerSet;

public interface BlueMapMap {
    BlueMapWorld getWorld();

    /** The map's marker sets by id; a live, thread-safe map. */
    Map<String, MarkerSet> getMarkerSets();
}
