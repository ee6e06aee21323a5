// Stand-in for the BlueMap API's de.bluecolored.bluemap.api.BlueMapWorld: the world a map shows.
package de.bluecolored.bluemap.api;

public interface BlueMapWorld {
    String getId();
}
