/*
 * Keeps one shared JDBC connection to MySQL, built from the storage.mysql config keys. init()
 * reads those keys, loads the driver, opens the first connection through connect() and creates the
 * carriers table. After that, query code asks getConnection(), which reopens the connection
 * whenever it is null or closed. Connection failures are logged by handleConnectionError() and
 * reported only as a false return from connect(). close() closes the connection but keeps the
 * field, so a later getConnection() reconnects.
 */
package fr.renrorel.plugin.storage;

import fr.renrorel.plugin.TelecomPlugin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.logging.Level;

public class DatabaseManager {

    private final TelecomPlugin plugin;
    /**
     * The one connection every caller shares; only connect() assigns it, and only when it is null
     * or closed.
     */
    private Connection connection;

    private String host;
    private int port;
    private String database;
    private String username;
    private String password;
    private boolean useSSL;

    public DatabaseManager(TelecomPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Must run before connect() or getConnection(), because host, port and credentials stay unset
     * until then. It returns false if the driver is missing, the first connection fails or the
     * carriers table can't be created. That table is created only after a live connection exists.
     */
    public boolean init() {
        // Récupération de la config
        this.host = plugin.getConfigManager().getConfig().getString("storage.mysql.host", "localhost");
        this.port = plugin.getConfigManager().getConfig().getInt("storage.mysql.port", 3306);
        this.database = plugin.getConfigManager().getConfig().getString("storage.mysql.database", "minecraft");
        this.username = plugin.getConfigManager().getConfig().getString("storage.mysql.username", "root");
        this.password = plugin.getConfigManager().getConfig().getString("storage.mysql.password", "");
        this.useSSL = plugin.getConfigManager().getConfig().getBoolean("storage.mysql.useSSL", false);

        // Chargement du driver
        try {
            // Loading the class by name turns a missing connector into a clear log line and a
            // false return here, before any connection attempt is made.
            Class.forName("com.mysql.cj.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            plugin.getLogger().severe("Driver JDBC MySQL introuvable ! Vérifiez vos dépendances Maven.");
            return false;
        }
// Connexion Initiale
        connect();

        // connect() swallows its SQLException, so a field that is still null is the only sign here
        // that the first attempt failed.
        if (connection == null) {
            plugin.getLogger().severe("Impossible d'initialiser la connexion MySQL. Vérifiez vos identifiants dans config.yml.");
            return false;
        }

        // Création des tables
        return createTableCarriers();
    }

    /**
     * Établit une nouvelle connexion si elle n'existe pas.
     * L'URL active autoReconnect et des timeouts de 5 secondes.
     */
    public boolean connect() {
        try {
            if (connection != null && !connection.isClosed()) {
                return true; // Déjà connecté
            }

            // The check is repeated inside the lock so that two threads which both saw no
            // connection do not each open one, with the later one overwriting the earlier.
            synchronized (this) {
                if (connection != null && !connection.isClosed()) {
                    return true;
                }

                // With every config default this gives host localhost, port 3306 and database
                // minecraft, with useSSL=false placed before the fixed timeout options.
                String url = "jdbc:mysql://" + this.host + ":" + this.port + "/" + this.database +
                        "?useSSL=" + this.useSSL + "&autoReconnect=true&connectTimeout=5000&socketTimeout=5000";

                connection = DriverManager.getConnection(url, this.username, this.password);
                plugin.getLogger().info("Connexion à la base de données MySQL établie avec succès.");
                return true;
            }
        } catch (SQLException e) {
            handleConnectionError(e);
            return false;
        }
    }

    /**
     * Picks one of three log messages. Vendor code 1045 gets the access-refused message naming the
     * user. Code 0 with an SQLState in class 08, the standard connection-exception class, gets the
     * unreachable-host message. Anything else logs the code with the stack trace, and a null
     * SQLState also falls through to that last branch.
     */
    private void handleConnectionError(SQLException e) {
        if (e.getErrorCode() == 1045) {
            plugin.getLogger().severe("Accès MySQL refusé ! Vérifiez le nom d'utilisateur ('" + this.username + "') et le mot de passe.");
        } else if (e.getErrorCode() == 0 && e.getSQLState() != null && e.getSQLState().startsWith("08")) {
            plugin.getLogger().severe("Hôte MySQL injoignable (" + this.host + ":" + this.port + "). Le serveur est-il allumé ?");
        } else {
            plugin.getLogger().log(Level.SEVERE, "Erreur MySQL inconnue (Code: " + e.getErrorCode() + ")", e);
        }
    }

    public void close() {
        try {
            // Only an open connection is closed, so a repeated call logs nothing; the field keeps
            // the closed object.
            if (connection != null && !connection.isClosed()) {
                connection.close();
                plugin.getLogger().info("Connexion MySQL fermée proprement.");
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Erreur lors de la fermeture MySQL", e);
        }
    }

    /**
     * Unlike connect(), this reports failure by throwing, so each query method handles it in its
     * own catch block together with the query's own errors.
     */
    public Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            // Tente de se reconnecter si la connexion s'est coupée
            if (!connect()) {
                throw new SQLException("Impossible d'établir la connexion MySQL juste avant une requête.");
            }
        }
        return connection;
    }

    // =======================================================
    //  CRÉATION DES TABLES
    // =======================================================

    private boolean createTableCarriers() {
        // Structure de la table Carriers
        String create = "CREATE TABLE IF NOT EXISTS tabernatelecom_carriers (" +
                "uuid VARCHAR(36) PRIMARY KEY, " +
                "name VARCHAR(64), " +
                "owner VARCHAR(36), " +
                "text_price DOUBLE, " +
                "subscription_price DOUBLE, " +
                "minute_price DOUBLE, " +
                "color VARCHAR(7), " +
                "subscribers MEDIUMTEXT, " +
                "peers MEDIUMTEXT)";

        // A failure makes init() return false.
        try (PreparedStatement ps = getConnection().prepareStatement(create)) {
            // IF NOT EXISTS leaves an existing table untouched, so edits to this column list reach
            // only newly created tables. subscribers and peers hold the comma-joined UUID text
            // that MySQLStorage writes and splits.
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Impossible de créer la table des opérateurs (carriers) MySQL !", e);
            return false;
        }
    }

}
