/*
 * Drives the /tower command through the test server against one tower built at x=0 z=3. BUILD
 * makes the carriers and site #1, EQUIP adds one transmitter per carrier, and build() runs both
 * after start() before the commands under test, returning the whole output so each test can search
 * it. look() places a player so that the command acts on one chosen block of the tower. Balances
 * are shown by "money <player> 0", which prints the balance after adding nothing.
 */
package fr.renrorel.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** /tower on a tower at x=0 z=3: IRON_BLOCK base at y=63, IRON_BARS at 64 and 65, LIGHTNING_ROD at 66. */
class TowerCommandTest extends ServerTest {

    /** Puts the player 3 blocks south of the tower, looking straight at its block of height y. */
    static String look(String who, int y) {
        // Feet at y-1 put the eyes about 1.6 blocks higher, inside block row y, and yaw 0 faces
        // south (+z); for example look("Alice", 64) gives "tp Alice 0.5 63 0.5 0 0", which looks
        // at block 0 64 3.
        return "tp " + who + " 0.5 " + (y - 1) + " 0.5 0 0";
    }

    /** Alice owns Orange, Bob owns Free, Carol is op; Alice makes site #1 on the base. */
    static final String[] BUILD = {"join Alice", "join Bob", "join Carol op", "Alice /carrier create Orange",
        "Bob /carrier create Free", "money Alice 10000", "setblock 0 63 3 IRON_BLOCK", "setblock 0 64 3 IRON_BARS",
        "setblock 0 65 3 IRON_BARS", "setblock 0 66 3 LIGHTNING_ROD", look("Alice", 63), "Alice /tower create Orange"};
    /** Orange's 4G at y=64, Free's 2G at y=65. */
    static final String[] EQUIP = {look("Alice", 64), "Alice /tower setnetwork Orange 4G", "money Bob 500",
        look("Bob", 65), "Bob /tower setnetwork Free 2G"};

    private String build(String... more) {
        start();
        // Output of the three runs is joined with newlines, so a check may span lines from any of
        // them.
        String out = run(BUILD) + "\n" + run(EQUIP);
        return out + "\n" + run(more);
    }

    @Test
    void createMakesSiteOnLookedBlock() {
        start();
        String out = run(BUILD) + run("Alice /tower info 1");
        assertTrue(out.contains("[Alice] [Télécom] Site #1 créé pour Orange.") && out.contains("Propriétaire : Orange"), out);
    }

    @Test
    void createRefusals() {
        start();
        // In order: Bob tries for a carrier he does not own; Alice tries on the base that already
        // holds site #1; Alice looks level from y=80, where no block is within reach; Carol, an op
        // who does not own Orange, builds on a second base at z=40 from 3 blocks north of it.
        String out = run(BUILD) + run("Bob /tower create Orange", "Alice /tower create Orange",
                "tp Alice 0.5 80 0.5 0 0", "Alice /tower create Orange",
                "setblock 0 63 40 IRON_BLOCK", "tp Carol 0.5 62 37 0 0", "Carol /tower create Orange");
        assertTrue(out.contains("[Bob] [Télécom] Vous n'êtes pas le propriétaire de cet opérateur."), out);
        assertTrue(out.contains("Un site existe déjà à cet endroit : #1"), out);
        assertTrue(out.contains("Regardez un bloc (5 blocs maximum)."), out);
        assertTrue(out.contains("[Carol] [Télécom] Site #2 créé pour Orange."), out); // an op may
    }

    @Test
    void setnetworkIsPaidByCarrierOwner() {
        start();
        run(BUILD);
        // Alice pays 2000 for 4G, going from 10000 to 8000; Carol installs Orange's 5G but
        // Orange's owner Alice is charged, going from 8000 to 3000.
        String out = run(look("Alice", 64), "Alice /tower setnetwork Orange 4G", "money Alice 0",
                look("Carol", 65), "Carol /tower setnetwork Orange 5G", "money Alice 0", "Alice /tower info 1");
        assertTrue(out.contains("Coût d'installation payé : 2000.00 $\n[Alice] [Télécom] Émetteur 4G installé sur le site #1."), out);
        assertTrue(out.contains("Alice balance: 8000.00 $") && out.contains("Alice balance: 3000.00 $"), out);
        assertTrue(out.contains("- 5G : en service") && out.contains("- 4G : en service"), out);
    }

    @Test
    void setnetworkRefusals() {
        // In order: an unknown type; Bob on the block Orange's 4G already holds; a second Orange
        // 4G at the rod (y=66); Bob's 3G at the rod, costing 1000 while only part of his 500 is
        // left after 2G; a STONE block at y=67; bars at z=30 with no base below them.
        String out = build(look("Alice", 64), "Alice /tower setnetwork Orange 6G", look("Bob", 64),
                "Bob /tower setnetwork Free 3G", look("Alice", 66), "Alice /tower setnetwork Orange 4G", look("Bob", 66),
                "Bob /tower setnetwork Free 3G", "setblock 0 67 3 STONE", look("Alice", 67),
                "Alice /tower setnetwork Orange 5G", "setblock 0 64 30 IRON_BARS", "tp Alice 0.5 63 27 0 0",
                "Alice /tower setnetwork Orange 5G");
        assertTrue(out.contains("Type de réseau inconnu : 6G"), out);
        assertTrue(out.contains("[Bob] [Télécom] Un émetteur occupe déjà ce bloc."), out);
        assertTrue(out.contains("Cet opérateur a déjà un émetteur 4G sur le site #1."), out);
        assertTrue(out.contains("[Bob] [Télécom] Le propriétaire de l'opérateur n'a pas assez d'argent (1000.0 requis)."), out);
        assertTrue(out.contains("Ce bloc ne peut pas recevoir d'émetteur.") && out.contains("Aucun site d'antenne sous ce bloc."), out);
        assertFalse(out.contains("Émetteur 5G installé") || out.contains("Émetteur 3G installé"), out);
    }

    @Test
    void setnetworkIsFreeWithEconomyOff() throws Exception {
        // Written before build() starts the server, so tower prices are off from the start.
        config("economy:\n  tower-price:\n    enabled: false\n");
        // Alice's balance stays at the 10000 from BUILD even though her 4G was installed in EQUIP.
        String out = build("money Alice 0");
        assertTrue(out.contains("Émetteur 4G installé") && out.contains("Alice balance: 10000.00 $"), out);
        assertFalse(out.contains("Coût"), out);
    }

    @Test
    void infoShowsOwnCarriersTransmitters() {
        String out = build("Alice /tower info 1", "Bob /tower info 1");
        // The newline straight after the 4G line shows that Alice's info lists Orange's
        // transmitters only, not Free's 2G on the same site.
        assertTrue(out.contains("[Alice] Réseaux de Orange :\n[Alice] - 4G : en service\n[Bob]"), out);
        assertTrue(out.contains("[Bob] Réseaux de Free :\n[Bob] - 2G : en service"), out);
    }

    @Test
    void admininfoShowsEveryCarrier() {
        String out = build("Carol /tower admininfo 1");
        // Carol is op, so admininfo lists each carrier on the site with its transmitters and their
        // state.
        assertTrue(out.contains("[Carol] Opérateur Orange :\n[Carol]   - 4G [OK]"), out);
        assertTrue(out.contains("[Carol] Opérateur Free :\n[Carol]   - 2G [OK]"), out);
    }

    @Test
    void listShowsSitesWhereTheCarrierIs() {
        String out = build("Alice /tower list", "Bob /tower list");
        // Each carrier lists site #1 with only its own network; the position is the base block at
        // y=63, not the transmitter's.
        assertTrue(out.contains("[Alice] Site #1 | Réseaux : 4G @ 0,63,3") && out.contains("[Bob] Site #1 | Réseaux : 2G @ 0,63,3"), out);
    }

    @Test
    void typelistShowsNetworkTypes() {
        start();
        String out = run("join Alice", "Alice /tower typelist");
        // These latencies are the defaults shipped in network-types.json, since nothing is edited
        // here.
        assertTrue(out.contains("- 2G (latence de base : 3.0 s)") && out.contains("- 5G (latence de base : 0.5 s)"), out);
    }

    @Test
    void renameNamesTheSite() {
        String out = build("Alice /tower rename 1 Tour Nord", "Alice /tower info 1", "Alice /tower list");
        assertTrue(out.contains("Site #1 renommé en Tour Nord."), out);
        assertTrue(out.contains("--- Site #1 (Tour Nord) ---") && out.contains("Site #1 (Tour Nord) | Réseaux"), out);
    }

    @Test
    void breakMarksBrokenAndAlertsOwner() {
        // Carol, an op, breaks it; the alert goes to Alice as Orange's owner although she did not
        // run the command.
        String out = build("Carol /tower break 1 Orange 4G", "Alice /tower info 1", "Alice /tower list");
        assertTrue(out.contains("[Carol] [Télécom] Émetteur 4G du site #1 mis en panne."), out);
        assertTrue(out.contains("[Alice] [Télécom] Alerte : votre émetteur 4G du site #1 est en panne !"), out);
        assertTrue(out.contains("- 4G : en panne"), out);
    }

    @Test
    void siteCommandRefusals() {
        // In order: an unknown site id; admininfo without op; Bob renaming a site owned by Orange;
        // a break without op; Orange has no 5G; a first break of 4G succeeds so the second is
        // refused; Carol lists with no carrier, then with Sfr that has no site.
        String out = build("Alice /tower info 9", "Alice /tower admininfo 1", "Bob /tower rename 1 X",
                "Alice /tower break 1 Orange 4G", "Carol /tower break 1 Orange 5G", "Carol /tower break 1 Orange 4G",
                "Carol /tower break 1 Orange 4G", "Carol /tower list", "Carol /carrier create Sfr", "Carol /tower list");
        assertTrue(out.contains("Site introuvable : #9"), out);
        assertTrue(out.contains("[Alice] [Télécom] Vous n'avez pas la permission de voir les détails admin."), out);
        assertTrue(out.contains("[Bob] [Télécom] Ce site ne vous appartient pas."), out);
        assertTrue(out.contains("[Alice] [Télécom] Vous n'avez pas la permission de casser les antennes."), out);
        assertTrue(out.contains("Aucun émetteur 5G de Orange sur le site #1."), out);
        assertTrue(out.contains("Cet émetteur est déjà en panne."), out);
        assertTrue(out.contains("Vous ne possédez aucun opérateur.") && out.contains("Votre opérateur n'a aucun site."), out);
    }

    @Test
    void helpAndTabCompletion() {
        // Bare /tower prints help for each player; after "break 1 " tab offers carrier names, and
        // after "break 1 Free " only the network Free has on site #1.
        String out = build("Alice /tower", "Carol /tower", "tab Alice /tower break 1 ", "tab Alice /tower break 1 Free ");
        assertTrue(out.contains("[Alice] [Télécom] /tower list - Lister vos sites"), out);
        // The break line appears in the help of op Carol only.
        assertTrue(out.contains("[Carol] [Télécom] /tower break <id>") && !out.contains("[Alice] [Télécom] /tower break"), out);
        // Either order of the two carriers is accepted, since the order is not fixed by the test.
        assertTrue(out.contains("[tab] Free, Orange") || out.contains("[tab] Orange, Free"), out);
        assertTrue(out.contains("[tab] 2G"), out);
    }
}
