/*
 * Stores carriers, antenna sites and their transmitters in three MySQL tables through a
 * DatabaseManager, which owns the connection and the carriers table. init() must succeed first; it
 * adds the sites and transmitters tables and the later columns. Carriers are upserted one row per
 * save, with their subscriber and peer sets packed as comma-joined UUID text. A site save upserts
 * the site row, deletes all its transmitter rows and reinserts them in one batch. Loading rebuilds
 * the sites first and then attaches transmitters by site id. SQLExceptions are printed and give an
 * empty or partial result instead of propagating.
 */
package fr.renrorel.plugin.storage;

import fr.renrorel.plugin.TelecomPlugin;
import fr.renrorel.plugin.core.AntennaSite;
import fr.renrorel.plugin.core.Carrier;
import fr.renrorel.plugin.core.Transmitter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

public class MySQLStorage implements Storage {

    /**
     * Private and created here, so its connection is opened and closed only through this class's
     * init() and close().
     */
    private final DatabaseManager databaseManager;

    public MySQLStorage(TelecomPlugin plugin) {
        this.databaseManager = new DatabaseManager(plugin);
    }

    @Override
    public boolean init() {
        // Stops before any table work when the connection or the carriers table could not be set
        // up.
        if (!databaseManager.init()) return false;

        String createSites = "CREATE TABLE IF NOT EXISTS tabernatelecom_sites (" +
                "id VARCHAR(255) PRIMARY KEY," +
                "world VARCHAR(255) NOT NULL," +
                "x DOUBLE NOT NULL," +
                "y DOUBLE NOT NULL," +
                "z DOUBLE NOT NULL," +
                "owner VARCHAR(36) NOT NULL," +
                "name VARCHAR(255)" +
                ")";

        // Transmitter rows get their own auto-increment id and point at a site. ON DELETE CASCADE
        // lets deleteSite() remove a site's transmitters along with it. carrier_id is plain text
        // with no key to the carriers table.
        String createTransmitters = "CREATE TABLE IF NOT EXISTS tabernatelecom_transmitters (" +
                "id INT AUTO_INCREMENT PRIMARY KEY," +
                "site_id VARCHAR(255) NOT NULL," +
                "carrier_id VARCHAR(36) NOT NULL," +
                "type VARCHAR(50) NOT NULL," +
                "x DOUBLE NOT NULL," +
                "y DOUBLE NOT NULL," +
                "z DOUBLE NOT NULL," +
                "active BOOLEAN DEFAULT TRUE," +
                "is_broken BOOLEAN DEFAULT FALSE," +
                "FOREIGN KEY (site_id) REFERENCES tabernatelecom_sites(id) ON DELETE CASCADE" +
                ")";

        try {
            // Sites is created before transmitters because the foreign key needs the referenced
            // table to exist.
            Connection conn = databaseManager.getConnection();
            try (PreparedStatement ps = conn.prepareStatement(createSites)) {
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(createTransmitters)) {
                ps.executeUpdate();
            }

            // Migration safe: On tente d'ajouter les colonnes. Si elles existent déjà, ça lève une exception qu'on ignore silencieusement.
            try (PreparedStatement ps = conn.prepareStatement("ALTER TABLE tabernatelecom_sites ADD COLUMN name VARCHAR(255)")) {
                ps.executeUpdate();
            } catch (SQLException ignored) {
            }

            try (PreparedStatement ps = conn.prepareStatement("ALTER TABLE tabernatelecom_transmitters ADD COLUMN is_broken BOOLEAN DEFAULT FALSE")) {
                ps.executeUpdate();
            } catch (SQLException ignored) {
            }

            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void close() {
        databaseManager.close();
    }

    // ================= CARRIERS =================

    @Override
    public List<Carrier> loadCarriers() {
        // Rows become Carrier objects one at a time; on an SQL error, the carriers read so far are
        // still returned.
        List<Carrier> carriers = new ArrayList<>();
        String query = "SELECT * FROM tabernatelecom_carriers";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(query);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Carrier carrier = new Carrier();
                // A null or malformed uuid or owner value throws an unchecked exception that the
                // SQLException catch does not take, so the load stops there.
                carrier.setUuid(UUID.fromString(rs.getString("uuid")));
                carrier.setName(rs.getString("name"));
                carrier.setOwner(UUID.fromString(rs.getString("owner")));
                carrier.getCarrierSettings().setTextPrice(rs.getDouble("text_price"));
                carrier.getCarrierSettings().setSubscriptionPrice(rs.getDouble("subscription_price"));
                carrier.getCarrierSettings().setMinutePrice(rs.getDouble("minute_price"));
                carrier.getCarrierSettings().setColor(rs.getString("color"));

                // Reverses the join done in saveCarrier(). Two UUIDs separated by one comma give
                // two addSubscriber calls, while null or an empty string adds none.
                String subs = rs.getString("subscribers");
                if (subs != null && !subs.isEmpty()) {
                    Arrays.stream(subs.split(",")).forEach(s -> carrier.addSubscriber(UUID.fromString(s)));
                }

                String peers = rs.getString("peers");
                if (peers != null && !peers.isEmpty()) {
                    Arrays.stream(peers.split(",")).forEach(p -> carrier.addPeer(UUID.fromString(p)));
                }

                carriers.add(carrier);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return carriers;
    }

    @Override
    public void saveCarrier(Carrier carrier, List<Carrier> allCarriers) {
        // La liste allCarriers est ignorée : seul ce carrier est écrit
        String query = "INSERT INTO tabernatelecom_carriers (uuid, name, owner, text_price, subscription_price, minute_price, color, subscribers, peers) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE name=?, owner=?, text_price=?, subscription_price=?, minute_price=?, color=?, subscribers=?, peers=?";
        // Upsert keyed on uuid: a new uuid inserts a row and an existing one updates every other
        // column. The update clause has its own eight placeholders, so positions 10 to 17 repeat
        // the values bound at 2 to 9.
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(query)) {
            String uuid = carrier.getUuid().toString();
            String name = carrier.getName();
            String owner = carrier.getOwner().toString();
            double textPrice = carrier.getCarrierSettings().getTextPrice();
            double subPrice = carrier.getCarrierSettings().getSubscriptionPrice();
            double minPrice = carrier.getCarrierSettings().getMinutePrice();
            String color = carrier.getCarrierSettings().getColor();
            // An empty set becomes an empty string, which loadCarriers() reads back as no entries.
            String subs = carrier.getSubscribers().stream().map(UUID::toString).collect(Collectors.joining(","));
            String peers = carrier.getPeers().stream().map(UUID::toString).collect(Collectors.joining(","));

            ps.setString(1, uuid);
            ps.setString(2, name);
            ps.setString(3, owner);
            ps.setDouble(4, textPrice);
            ps.setDouble(5, subPrice);
            ps.setDouble(6, minPrice);
            ps.setString(7, color);
            ps.setString(8, subs);
            ps.setString(9, peers);

            // Update parts
            ps.setString(10, name);
            ps.setString(11, owner);
            ps.setDouble(12, textPrice);
            ps.setDouble(13, subPrice);
            ps.setDouble(14, minPrice);
            ps.setString(15, color);
            ps.setString(16, subs);
            ps.setString(17, peers);

            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteCarrier(UUID carrierId, List<Carrier> allCarriers) {
        // Only the carrier row goes; transmitter rows carrying this carrier id are not touched by
        // this query.
        String query = "DELETE FROM tabernatelecom_carriers WHERE uuid=?";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(query)) {
            ps.setString(1, carrierId.toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveAllCarriers(List<Carrier> carriers) {
        // Each carrier is written on its own statement, so an error on one is printed and the loop
        // goes on with the next.
        for (Carrier c : carriers) saveCarrier(c, carriers);
    }

    // ================= SITES =================

    @Override
    public List<AntennaSite> loadSites() {
        List<AntennaSite> sites = new ArrayList<>();

        String siteQuery = "SELECT * FROM tabernatelecom_sites";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(siteQuery);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String id = rs.getString("id");
                String worldName = rs.getString("world");
                // Bukkit.getWorld gives null for a world that is not loaded; such a site is
                // skipped, and so are its transmitters in the second query.
                World world = Bukkit.getWorld(worldName);
                if (world == null) continue;

                Location loc = new Location(world, rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"));
                UUID owner = UUID.fromString(rs.getString("owner"));

                AntennaSite site = new AntennaSite(id, loc, owner);
                // A failure reading name is ignored and leaves the site without a name set.
                try {
                    site.setName(rs.getString("name"));
                } catch (SQLException ignored) {
                }
                sites.add(site);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Transmitters are read only after all sites, so that each row can be matched to an
        // already built site.
        String transQuery = "SELECT * FROM tabernatelecom_transmitters";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(transQuery);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String siteId = rs.getString("site_id");
                // Linear search per transmitter row, so the cost grows with sites times
                // transmitters; rows whose site was skipped or does not exist are dropped.
                AntennaSite site = sites.stream().filter(s -> s.getId().equals(siteId)).findFirst().orElse(null);
                if (site == null) continue;

                UUID carrierId = UUID.fromString(rs.getString("carrier_id"));
                String type = rs.getString("type");
                boolean active = rs.getBoolean("active");

                boolean isBroken = false;
                try {
                    isBroken = rs.getBoolean("is_broken");
                } catch (SQLException ignored) {
                }

                // Only x, y and z are stored per transmitter; the world comes from the parent
                // site.
                Location loc = new Location(site.getLocation().getWorld(),
                        rs.getDouble("x"),
                        rs.getDouble("y"),
                        rs.getDouble("z"));

                Transmitter transmitter = new Transmitter(type, loc);
                transmitter.setActive(active);
                transmitter.setBroken(isBroken);
                site.addTransmitter(carrierId, transmitter);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return sites;
    }

    @Override
    public void saveSite(AntennaSite site, List<AntennaSite> allSites) {
        String siteQuery = "INSERT INTO tabernatelecom_sites (id, world, x, y, z, owner, name) VALUES (?, ?, ?, ?, ?, ?, ?) " +
                "ON DUPLICATE KEY UPDATE world=?, x=?, y=?, z=?, owner=?, name=?";
        // Same upsert pattern as saveCarrier: positions 1 to 7 insert, and 8 to 13 repeat every
        // value except id for the update.
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(siteQuery)) {
            ps.setString(1, site.getId());
            ps.setString(2, site.getLocation().getWorld().getName());
            ps.setDouble(3, site.getLocation().getX());
            ps.setDouble(4, site.getLocation().getY());
            ps.setDouble(5, site.getLocation().getZ());
            ps.setString(6, site.getOwner().toString());
            ps.setString(7, site.getName());

            ps.setString(8, site.getLocation().getWorld().getName());
            ps.setDouble(9, site.getLocation().getX());
            ps.setDouble(10, site.getLocation().getY());
            ps.setDouble(11, site.getLocation().getZ());
            ps.setString(12, site.getOwner().toString());
            ps.setString(13, site.getName());

            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Transmitters are replaced rather than compared, so rows removed from the site in memory
        // also disappear from the table. This runs even when the site upsert above failed.
        deleteTransmittersForSite(site.getId());

        // On insère avec le statut de Broken !
        String transQuery = "INSERT INTO tabernatelecom_transmitters (site_id, carrier_id, type, x, y, z, active, is_broken) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(transQuery)) {
            // One batch holds every transmitter of every carrier on the site; a site with no
            // transmitters sends an empty batch.
            for (Map.Entry<UUID, List<Transmitter>> entry : site.getCarrierTransmitters().entrySet()) {
                UUID carrierId = entry.getKey();
                for (Transmitter t : entry.getValue()) {
                    ps.setString(1, site.getId());
                    ps.setString(2, carrierId.toString());
                    ps.setString(3, t.getType());
                    ps.setDouble(4, t.getLocation().getX());
                    ps.setDouble(5, t.getLocation().getY());
                    ps.setDouble(6, t.getLocation().getZ());
                    ps.setBoolean(7, t.isActive());
                    ps.setBoolean(8, t.isBroken());
                    ps.addBatch();
                }
            }
            ps.executeBatch();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void deleteTransmittersForSite(String siteId) {
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement("DELETE FROM tabernatelecom_transmitters WHERE site_id=?")) {
            ps.setString(1, siteId);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void deleteSite(AntennaSite site, List<AntennaSite> allSites) {
        // Transmitter rows are removed by the cascade declared in init(); allSites is not used.
        String query = "DELETE FROM tabernatelecom_sites WHERE id=?";
        try (PreparedStatement ps = databaseManager.getConnection().prepareStatement(query)) {
            ps.setString(1, site.getId());
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void saveAllSites(List<AntennaSite> sites) {
        // Each site goes through the full saveSite cycle, deleting and reinserting its
        // transmitters; a failure on one site is printed and the loop continues.
        for (AntennaSite s : sites) saveSite(s, sites);
    }
}
