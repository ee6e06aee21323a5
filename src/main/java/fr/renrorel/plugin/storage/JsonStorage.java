/*
 * Keeps carriers and antenna sites as two pretty-printed JSON arrays, carriers.json and
 * sites.json, in the plugin data folder. Both files are read and written whole with one Gson
 * instance that has a Location adapter registered. Every save and delete path rewrites the whole
 * file from the list the caller passes, so the single item or id argument is not used and the
 * caller must already have applied the change to that list. I/O errors are printed and give an
 * empty list or a skipped write.
 */
package fr.renrorel.plugin.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.utils.LocationTypeAdapter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;

public class JsonStorage implements Storage {

    private final Gson gson;
    private final File carriersFile;
    private final File sitesFile;

    /**
     * Gson needs these TypeToken types to build Carrier and AntennaSite elements; with a raw List
     * it would fill the list with generic maps instead.
     */
    private final Type carrierListType = new TypeToken<ArrayList<Carrier>>() {
    }.getType();
    private final Type siteListType = new TypeToken<ArrayList<AntennaSite>>() {
    }.getType();

    public JsonStorage(TelecomPlugin plugin) {
        // The registered adapter decides how every Location value inside the stored objects is
        // written and read back.
        this.gson = new GsonBuilder()
                .setPrettyPrinting()
                .registerTypeAdapter(Location.class, new LocationTypeAdapter())
                .create();

        this.carriersFile = new File(plugin.getDataFolder(), "carriers.json");
        this.sitesFile = new File(plugin.getDataFolder(), "sites.json");
    }

    @Override
    public boolean init() {
        // Nothing to prepare, because a missing file is treated as an empty list at load time.
        return true;
    }

    @Override
    public void close() {
        // Rien à fermer pour le stockage JSON
    }

    // ================= OPERATORS =================

    @Override
    public List<Carrier> loadCarriers() {
        if (!carriersFile.exists()) return new ArrayList<>();
        try (FileReader reader = new FileReader(carriersFile)) {
            // An empty file or a literal null gives null here, which is then mapped to an empty
            // list.
            List<Carrier> loaded = gson.fromJson(reader, carrierListType);
            return loaded != null ? loaded : new ArrayList<>();
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public void saveCarrier(Carrier carrier, List<Carrier> allCarriers) {
        // En JSON, on réécrit tout le fichier d'un coup
        saveCarriersToFile(allCarriers);
    }

    @Override
    public void saveAllCarriers(List<Carrier> carriers) {
        saveCarriersToFile(carriers);
    }

    @Override
    public void deleteCarrier(UUID carrierId, List<Carrier> allCarriers) {
        // The id is not used: the carrier leaves the file only if the caller has already removed
        // it from allCarriers.
        saveCarriersToFile(allCarriers);
    }

    private void saveCarriersToFile(List<Carrier> carriers) {
        // FileWriter truncates the file on opening, so the old content is replaced rather than
        // appended to.
        try (Writer writer = new FileWriter(carriersFile)) {
            gson.toJson(carriers, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // ================= SITES =================

    @Override
    public List<AntennaSite> loadSites() {
        if (!sitesFile.exists()) return new ArrayList<>();
        try (FileReader reader = new FileReader(sitesFile)) {
            List<AntennaSite> loaded = gson.fromJson(reader, siteListType);
            if (loaded != null) {
                // Ignorer les sites nuls ou sans location
                loaded.removeIf(site -> site == null || site.getLocation() == null);
            }
            return loaded != null ? loaded : new ArrayList<>();
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    @Override
    public void saveSite(AntennaSite site, List<AntennaSite> allSites) {
        saveSitesToFile(allSites);
    }

    @Override
    public void saveAllSites(List<AntennaSite> sites) {
        saveSitesToFile(sites);
    }

    @Override
    public void deleteSite(AntennaSite site, List<AntennaSite> allSites) {
        saveSitesToFile(allSites);
    }

    private void saveSitesToFile(List<AntennaSite> sites) {
        try (Writer writer = new FileWriter(sitesFile)) {
            gson.toJson(sites, writer);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
