/*
 * Starts from the tower built and equipped by TowerCommandTest's lines and breaks its blocks as
 * the owner, a plain player and an admin. It checks the report an owner gets on joining, and
 * forces random failures to check that they are announced and saved.
 */
package fr.renrorel.plugin;

import static fr.renrorel.plugin.TowerCommandTest.look;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Breaking site blocks, the join report and random failures, on the tower of TowerCommandTest. */
class SiteListenersTest extends ServerTest {

    /**
     * Returns only the output of the extra lines, so setup messages cannot satisfy an assertion.
     */
    private String tower(String... more) {
        start();
        run(TowerCommandTest.BUILD);
        run(TowerCommandTest.EQUIP);
        return run(more);
    }

    @Test
    void ownerWithoutBreakPermissionRemovesTransmitterThenSite() {
        String out = tower("perm Alice tabernatelecom.tower.break false", look("Alice", 64), "break Alice",
                "Alice /tower info 1", look("Alice", 63), "break Alice", "Alice /tower info 1");
        // The plug-in's message comes just before the break is logged: breaking the bars removes
        // the transmitter, and breaking the iron block deletes the whole site, even without the
        // break permission.
        assertTrue(out.contains("[Alice] [Télécom] Émetteur 4G retiré du site #1.\nAlice broke IRON_BARS at 0 64 3"), out);
        assertTrue(out.contains("[Alice] - Aucun"), out);
        assertTrue(out.contains("[Alice] [Télécom] Site #1 supprimé.\nAlice broke IRON_BLOCK at 0 63 3"), out);
        assertTrue(out.contains("Site introuvable : #1"), out);
    }

    @Test
    void othersAreStoppedButAnAdminMayBreak() {
        String out = tower(look("Bob", 63), "break Bob", look("Bob", 64), "break Bob", look("Carol", 65),
                "break Carol", "Carol /tower admininfo 1");
        // Bob is cancelled on both blocks, while Carol removes the 2G on the bars at y 65 and the
        // 4G keeps working.
        assertTrue(out.contains("Bob could not break IRON_BLOCK (cancelled)") && out.contains("Bob could not break IRON_BARS"), out);
        assertTrue(out.contains("[Bob] [Télécom] Vous n'avez pas la permission de casser les antennes."), out);
        assertTrue(out.contains("[Carol] [Télécom] Émetteur 2G retiré du site #1."), out);
        assertTrue(out.contains("  - 4G [OK]") && !out.contains("2G [OK]"), out);
    }

    @Test
    void joiningOwnerHearsOfBrokenTransmitters() {
        // Waiting 40 ticks after joining lets the report be printed.
        String out = tower("wait 40");
        assertTrue(out.contains("[Alice] [Télécom] Tous vos émetteurs fonctionnent."), out);
        assertFalse(out.contains("[Carol] [Télécom]"), out); // owns no carrier
        // Alice rejoins so that the report is made again, now counting the broken 4G.
        out = run("Carol /tower break 1 Orange 4G", "quit Alice", "join Alice", "wait 40");
        assertTrue(out.contains("[Alice] [Télécom] Vous avez 1 émetteur(s) en panne."), out);
        assertTrue(out.contains("Clic droit sur le panneau d'un site pour les réparer."), out);
    }

    @Test
    void failuresBreakTransmittersSaveAndTellTheOwner() throws Exception {
        // With a check every second and chances of 1.0 for 4G and 0.0 for 2G, the outcome is
        // certain: within 21 ticks the 4G has failed, and the 2G never does.
        config("failures:\n  enabled: true\n  check_interval: 1\n");
        Files.writeString(dataFile("network-types.json").toPath(), "{\"types\":{"
                + "\"4G\":{\"label\":\"4G\",\"price\":2000,\"failure_chance\":1.0},"
                + "\"2G\":{\"label\":\"2G\",\"price\":500,\"failure_chance\":0.0}}}");
        String out = tower("wait 21");
        assertTrue(out.contains("[Alice] [Télécom] Panne ! Votre émetteur 4G du site #1 est hors service."), out);
        assertTrue(out.contains("[Alice] [Télécom] Position : 0, 64, 3"), out);
        assertFalse(out.contains("Votre émetteur 2G"), out);
        // The failure is still there after a restart, so it was saved.
        restart();
        out = run("join Alice", "Alice /tower info 1");
        assertTrue(out.contains("- 4G : en panne"), out);
    }
}
