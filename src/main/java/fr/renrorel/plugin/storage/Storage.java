package fr.renrorel.plugin.storage;

import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;

import java.util.List;
import java.util.UUID;

/**
 * This is the backend contract for JsonStorage and MySQLStorage. Callers pass the full current
 * list with each save or delete. The JSON backend writes that list, and MySQL writes only the
 * single item.
 */
public interface Storage {

    // Fermeture / Flush des données si nécessaire
    void close();

    // Initialisation (connexion à la BDD, création fichiers, etc.)
    boolean init();

    // ================= CARRIERS (OPERATORS) =================

    List<Carrier> loadCarriers();

    void saveCarrier(Carrier carrier, List<Carrier> allCarriers);

    void saveAllCarriers(List<Carrier> carriers);

    void deleteCarrier(UUID carrierId, List<Carrier> allCarriers);

    // ================= ANTENNA SITES =================

    List<AntennaSite> loadSites();

    void saveSite(AntennaSite site, List<AntennaSite> allSites);

    void saveAllSites(List<AntennaSite> sites);

    void deleteSite(AntennaSite site, List<AntennaSite> allSites);
}
