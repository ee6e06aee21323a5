package fr.renrorel.plugin.utils;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * Writes a Location as {"world": name, "x", "y", "z", "yaw", "pitch"} and reads it back in the
 * loaded world of that name, so a round trip gives an equal Location.
 */
public class LocationTypeAdapter extends TypeAdapter<Location> {

    @Override
    public void write(JsonWriter out, Location location) throws IOException {
        if (location == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("world").value(location.getWorld() != null ? location.getWorld().getName() : null);
        out.name("x").value(location.getX());
        out.name("y").value(location.getY());
        out.name("z").value(location.getZ());
        out.name("yaw").value(location.getYaw());
        out.name("pitch").value(location.getPitch());
        out.endObject();
    }

    @Override
    public Location read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        String world = null;
        double x = 0, y = 0, z = 0;
        float yaw = 0, pitch = 0;
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                continue;
            }
            switch (name) {
                case "world" -> world = in.nextString();
                case "x" -> x = in.nextDouble();
                case "y" -> y = in.nextDouble();
                case "z" -> z = in.nextDouble();
                case "yaw" -> yaw = (float) in.nextDouble();
                case "pitch" -> pitch = (float) in.nextDouble();
                default -> in.skipValue();
            }
        }
        in.endObject();
        // A world that is not loaded gives no location, so JsonStorage drops the site.
        World loaded = world != null ? Bukkit.getWorld(world) : null;
        return loaded != null ? new Location(loaded, x, y, z, yaw, pitch) : null;
    }
}
