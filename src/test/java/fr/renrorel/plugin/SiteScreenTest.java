package fr.renrorel.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Signs linked to a site, the site screen they open and repairs made from it. */
class SiteScreenTest extends ServerTest {

    /** Alice's carrier Orange, site #1 at 0 63 3 with 4G (broken) and 5G, and a sign linked to it. */
    private String site(int money) {
        start();
        return run("join Alice op", "money Alice " + money, "Alice /carrier create Orange",
                "setblock 0 63 3 IRON_BLOCK", "setblock 0 64 3 IRON_BARS", "setblock 0 65 3 IRON_BARS",
                "tp Alice 0.5 62 0.5 0 0", "Alice /tower create Orange",
                "tp Alice 0.5 63 0.5 0 0", "Alice /tower setnetwork Orange 4G",
                "tp Alice 0.5 64 0.5 0 0", "Alice /tower setnetwork Orange 5G",
                "Alice /tower break 1 Orange 4G",
                "setblock 1 63 3 OAK_WALL_SIGN east", "sign Alice 1 63 3 [TowerTelecom]|||",
                "tp Alice 1.5 62 0.5 0 0");
    }

    @Test
    void signLinksAndOpensTheScreenOfTheOwnersTransmitters() {
        has(site(100000), "[Alice] [Télécom] Panneau lié au site #1.", "sign at 1 63 3: [TowerTelecom] | Site #1");
        has(run("use Alice"), "[Alice] opened \"Site: 1\"",
                "slot 0: LIME_STAINED_GLASS_PANE Réseau 5G | Portée : 80 blocs | État : Actif | Position : 0, 65, 3",
                "slot 1: RED_STAINED_GLASS_PANE Réseau 4G | Portée : 150 blocs | État : En panne (clic pour réparer)"
                        + " | Position : 0, 64, 3",
                "Alice used OAK_WALL_SIGN at 1 63 3 (cancelled)");
    }

    @Test
    void signLinkRefusals() {
        site(100000);
        // No site near the sign: error, header replaced.
        has(run("setblock 40 63 40 OAK_SIGN", "sign Alice 40 63 40 [TowerTelecom]|||"),
                "[Alice] [Télécom] Aucun site trouvé", "sign at 40 63 40: [Erreur] |");
        // A site id on line 2 needs telecom.admin: refused to a player without it.
        has(run("join Bob", "setblock 41 63 40 OAK_SIGN", "sign Bob 41 63 40 [TowerTelecom]|1||"),
                "[Bob] [Télécom] Vous n'avez pas la permission de lier un panneau par numéro de site.",
                "sign at 41 63 40: [Erreur] | 1");
        // An admin links that site from anywhere; an unknown id is an error even for an admin.
        has(run("sign Alice 41 63 40 [TowerTelecom]|1||"), "[Alice] [Télécom] Panneau lié au site #1.",
                "sign at 41 63 40: [TowerTelecom] | Site #1");
        has(run("sign Alice 40 63 40 [TowerTelecom]|7||"), "Aucun site trouvé", "sign at 40 63 40: [Erreur]");
        // Other signs are left alone.
        has(run("sign Bob 40 63 40 Hello|1||"), "sign at 40 63 40: Hello | 1");
    }

    @Test
    void screenRefusals() {
        site(100000);
        run("join Bob", "tp Bob 1.5 62 0.5 0 0");
        has(run("use Bob"), "[Bob] [Télécom] Vous devez posséder un opérateur pour gérer ce site.",
                "(cancelled)");
        String out = run("money Bob 1000", "Bob /carrier create Free", "use Bob");
        has(out, "[Bob] [Télécom] Votre opérateur n'a aucun émetteur sur ce site.");
        assertFalse(out.contains("opened"), out);
        // Site deleted by breaking its base: the sign finds no site.
        run("tp Alice 0.5 62 0.5 0 0", "break Alice", "tp Alice 1.5 62 0.5 0 0");
        has(run("use Alice"), "[Alice] [Télécom] Site introuvable.");
    }

    @Test
    void clickOnBrokenTransmitterRepairsPaysAndSaves() {
        site(100000);
        has(run("use Alice", "click Alice 1"), "[Alice] [Télécom] Réparation payée : 200.00 $",
                "[Alice] [Télécom] Émetteur réparé !", "[Alice] closed the inventory");
        has(run("money Alice 0"), "Alice balance: 92800.00 $");
        restart();
        has(run("join Alice op", "Alice /tower info 1"), "- 4G : en service", "- 5G : en service");
    }

    @Test
    void screenMovesNothing() {
        site(100000);
        run("use Alice");
        // A working transmitter, an empty slot and a drag: all cancelled, nothing repaired.
        String out = run("click Alice 0", "click Alice 5", "drag Alice", "use Alice");
        has(out, "click cancelled\nclick cancelled\ndrag cancelled", "slot 0: LIME", "slot 1: RED");
        assertFalse(out.contains("took") || out.contains("réparé"), out);
    }

    @Test
    void repairNeedsTheRepairPriceButIsFreeAtZero() throws Exception {
        // 2000 + 5000 for the transmitters leaves 199, short of the 4G's 200.
        site(7199);
        has(run("use Alice", "click Alice 1"), "[Alice] [Télécom] Il vous faut 200.00 $ pour réparer cet émetteur.");
        has(run("Alice /tower info 1"), "- 4G : en panne");
        has(run("money Alice 1", "use Alice", "click Alice 1", "money Alice 0"), "Réparation payée : 200.00 $",
                "Émetteur réparé !", "Alice balance: 0.00 $");
        // A type whose repair_price is 0 repairs for nothing (a missing key means 100).
        server.stop();
        server = null;
        Files.writeString(dataFile("network-types.json").toPath(), "{\"types\":{\"4G\":{\"name\":\"4G\",\"label\":\"4G\","
                + "\"range\":150,\"speed\":1.0,\"price\":2000.0,\"repair_price\":0}}}");
        start();
        String out = run("join Alice op", "money Alice 0", "Alice /tower break 1 Orange 4G",
                "setblock 1 63 3 OAK_WALL_SIGN east", "sign Alice 1 63 3 [TowerTelecom]|||",
                "tp Alice 1.5 62 0.5 0 0", "use Alice", "click Alice 1", "Alice /tower info 1");
        has(out, "Émetteur réparé !", "- 4G : en service");
        assertFalse(out.contains("payée") || out.contains("Il vous faut"), out);
    }
}
