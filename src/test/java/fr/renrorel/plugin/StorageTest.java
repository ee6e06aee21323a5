/*
 * Checks that carriers, sites and transmitters outlive a restart under both storage backends, that
 * the reload command rereads every file, and that a malformed data file disables the plugin
 * without being overwritten. build() makes one shared setup; keepsEverythingAcrossRestart()
 * restarts it and checks it, and is run once with the default JSON storage and once after config()
 * switches to MySQL. edit() rewrites files on disk while the server runs, so the reload test can
 * tell reread values from in-memory ones.
 */
package fr.renrorel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/** Carriers and sites kept across a restart (JSON, MySQL), /tabernatelecom_reload, and files that can't be read. */
class StorageTest extends ServerTest {

    /** Orange (Alice) and Free (Bob) share site #1 "Tour Nord" (4G broken, 3G); Orange has 5G on site #2. */
    private void build() {
        // build() starts the server itself, so callers that switch storage must call config()
        // before it.
        start();
        run("join Alice op", "join Bob", "money Alice 100000", "money Bob 100000",
                "Alice /carrier create Orange", "Alice /carrier Orange set color #ff8800",
                "Alice /carrier Orange set textPrice 2.5", "Bob /carrier create Free",
                "Bob /carrier subscribe Orange", "Alice /carrier Orange peer add Free",
                "setblock 0 63 3 IRON_BLOCK", "setblock 0 64 3 IRON_BARS", "setblock 0 65 3 IRON_BARS",
                "tp Alice 0.5 64 0.5 0 45", "Alice /tower create Orange",
                "tp Alice 0.5 64 0.5 0 20", "Alice /tower setnetwork Orange 4G",
                "tp Bob 0.5 64 0.5 0 0", "Bob /tower setnetwork Free 3G",
                "setblock 20 63 3 IRON_BLOCK", "setblock 20 64 3 IRON_BARS",
                "tp Alice 20.5 64 0.5 0 45", "Alice /tower create Orange",
                "tp Alice 20.5 64 0.5 0 20", "Alice /tower setnetwork Orange 5G",
                "Alice /tower rename 1 Tour Nord", "Alice /tower break 1 Orange 4G");
    }

    /**
     * Shared body of both storage tests; each expected line reads back a value set in build(), for
     * example the #ff8800 colour as the BlueMap fill and textPrice 2.5 as the SMS price.
     */
    private void keepsEverythingAcrossRestart() {
        build();
        // After restart() the players must join again, and every value checked from here on comes
        // from storage, not from memory.
        restart();
        has(run("join Alice op", "join Bob", "Alice /carrier info Orange", "Alice /carrier list"),
                "Directeur : Alice", "Abonnés : 2", "Partenaires : 1", "SMS : 2.5", "- Free (directeur : Bob)");
        // Orange's 4G on site #1 is still broken and Free's 3G still works; site #2 holds only
        // Orange's 5G, and both sites are listed by their base block.
        has(run("Alice /tower admininfo 1", "Alice /tower list", "bluemap"), "Site #1 (Tour Nord)",
                "Opérateur Orange :", "  - 4G [EN PANNE]", "Opérateur Free :", "  - 3G [OK]",
                "Site #1 (Tour Nord) | Réseaux : 4G @ 0,63,3", "Site #2 | Réseaux : 5G @ 20,63,3",
                "fill=#ff8800/0.15");
        // The repair finds the reloaded transmitter by its Location.
        has(run("money Alice 1000", "setblock 1 63 3 OAK_WALL_SIGN east", "sign Alice 1 63 3 [TowerTelecom]|||",
                "tp Alice 1.5 64 0.5 0 45", "use Alice", "click Alice 0", "Alice /tower info 1"),
                "RED_STAINED_GLASS_PANE Réseau 4G", "Position : 0, 64, 3", "[Alice] [Télécom] Émetteur réparé !",
                "[Alice] - 4G : en service");
    }

    @Test
    void jsonKeepsEverythingAcrossRestart() {
        // No storage is configured here, so this runs on the default JSON files.
        keepsEverythingAcrossRestart();
        // The JSON backend must have written both data files.
        assertTrue(dataFile("sites.json").exists() && dataFile("carriers.json").exists());
    }

    @Test
    void mysqlKeepsEverythingAcrossRestart() throws Exception {
        // Needs a MySQL server on localhost:3306 with the tabernatelecom_test database and the
        // telecom user.
        try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/tabernatelecom_test?useSSL=false",
                "telecom", "telecom"); Statement sql = db.createStatement()) {
            // The three plugin tables are dropped first so rows left by an earlier run cannot
            // satisfy the checks.
            sql.executeUpdate("DROP TABLE IF EXISTS tabernatelecom_transmitters, tabernatelecom_sites, "
                    + "tabernatelecom_carriers");
        }
        // Written before build() starts the server, so the plugin loads MySQL storage from its
        // first start.
        config("storage:\n  type: mysql\n  mysql:\n    database: tabernatelecom_test\n    username: telecom\n"
                + "    password: telecom\n");
        keepsEverythingAcrossRestart();
        // With MySQL storage neither JSON data file may be created.
        assertFalse(dataFile("sites.json").exists() || dataFile("carriers.json").exists());
    }

    /**
     * Replaces every occurrence of from with to in a file of the plugin's data folder.
     */
    private void edit(String file, String from, String to) throws IOException {
        Path path = dataFile(file).toPath();
        String text = Files.readString(path);
        // Fails when the text is absent, so a changed default file breaks the test here instead of
        // leaving the file unedited.
        assertTrue(text.contains(from), from + " not in " + file);
        Files.writeString(path, text.replace(from, to));
    }

    @Test
    void reloadReadsEveryFileAgain() throws IOException {
        build();
        // Every edit targets a file the running plugin wrote at start or during build(); none is
        // read again until the reload command.
        edit("config.yml", "carrier-creation:\n    enabled: false\n    price: 0.0",
                "carrier-creation:\n    enabled: true\n    price: 500.0");
        edit("lang/fr.yml", "&e--- Opérateurs ---", "&e--- Nos opérateurs ---");
        edit("network-types.json", "\"label\": \"4G\"", "\"label\": \"4G+\"");
        edit("network-types.json", "\"speed\": 1.0", "\"speed\": 1.5");
        edit("carriers.json", "\"textPrice\": 2.5", "\"textPrice\": 3.5");
        edit("sites.json", "\"name\": \"Tour Nord\"", "\"name\": \"Tour Sud\"");
        // Bob is not op, so the reload is refused and the next two commands still show the old
        // heading and the 1.0 s latency.
        has(run("Bob /tabernatelecom_reload"), "[Bob] [Télécom] Vous n'avez pas la permission.");
        has(run("Alice /carrier list", "Alice /tower typelist"), "--- Opérateurs ---", "4G (latence de base : 1.0 s)");

        // Alice joined as op, so her reload succeeds.
        has(run("Alice /tabernatelecom_reload"), "[Alice] [Télécom] Configuration et données rechargées.");
        // In the same tick: the reloaded data is there, and what is created joins it.
        has(run("Alice /carrier list", "Alice /tower typelist", "Alice /tower admininfo 1",
                "Alice /carrier info Orange", "join Carol", "Carol /carrier create Sfr", "money Carol 500",
                "Carol /carrier create Sfr", "setblock 40 63 3 IRON_BLOCK", "tp Alice 40.5 64 0.5 0 45",
                "Alice /tower create Orange", "wait 1", "Alice /carrier list", "Alice /tower list"),
                "--- Nos opérateurs ---", "4G (latence de base : 1.5 s)", "Site #1 (Tour Sud)", "  - 4G+ [EN PANNE]",
                "SMS : 3.5", "[Carol] [Télécom] Fonds insuffisants : créer un opérateur coûte 500.00 $.",
                "- Sfr (directeur : Carol)", "Site #1 (Tour Sud) | Réseaux", "Site #3 | Réseaux : Aucun @ 40,63,3");
        // The saved sites.json keeps the edited name and also holds site #3, created after the
        // reload at x 40, so the reloaded data was not replaced by the old in-memory state when
        // saved.
        has(Files.readString(dataFile("sites.json").toPath()), "Tour Sud", "\"x\": 40.0");
    }

    @Test
    void unreadableFileDisablesThePluginAndStaysAsItIs() throws IOException {
        // Malformed JSON with a doubled comma, written over one data file at a time.
        String broken = "[{\"id\": \"1\",, }]";
        // Each pass breaks one file, and the file is deleted afterwards so the next pass starts
        // with only its own broken file.
        for (String name : new String[] {"sites.json", "carriers.json"}) {
            Path file = dataFile(name).toPath();
            Files.createDirectories(file.getParent());
            Files.writeString(file, broken);
            start();
            // Any command of the plugin then gets the server's disabled-plugin message.
            has(run("wait 1", "join Alice op", "Alice /carrier create Orange"), "Plugin TabernaTelecom is disabled");
            server.stop();
            // The file is compared after the server stops, so neither the failed load nor shutdown
            // saved over it.
            assertEquals(broken, Files.readString(file));
            Files.delete(file);
        }
    }
}
