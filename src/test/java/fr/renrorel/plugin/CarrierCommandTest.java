/*
 * Exercises /carrier through typed console lines: creating a carrier with or without a price,
 * info, list, subscribing, the owner's settings and peers, and tab completion. Each test checks
 * the chat output and also, through saved(), the carriers.json in the data folder, so every change
 * is known to reach the file without a restart. twoCarriers gives most tests the same three
 * players.
 */
package fr.renrorel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.StandinServer;

class CarrierCommandTest extends ServerTest {

    /** Alice owns Orange, Bob owns Free, Carol is an op without a carrier. */
    private void twoCarriers() {
        start();
        run("join Alice", "join Bob", "join Carol op", "Alice /carrier create Orange", "Bob /carrier create Free");
    }

    private String saved() throws IOException {
        // Read again on each call, so a test sees the file as the last command left it.
        return Files.readString(dataFile("carriers.json").toPath());
    }

    @Test
    void helpForNoWordOrAnUnknownWord() {
        start();
        String out = run("join Alice", "Alice /carrier", "Alice /carrier bogus");
        // With limit -1, split keeps the trailing empty piece, so pieces minus one counts the
        // header: once for the bare command and once for the unknown word.
        assertEquals(2, out.split("--- Aide /carrier ---", -1).length - 1, out);
    }

    @Test
    void createMakesTheOwnerItsFirstSubscriberAndSaves() throws IOException {
        start();
        String out = run("join Alice", "Alice /carrier create Orange", "Alice /carrier info");
        has(out, "[Alice] [Télécom] Opérateur Orange créé !", "Directeur : Alice", "Abonnés : 1");
        String owner = StandinServer.offlineUuid("Alice").toString();
        String json = saved();
        // Alice's offline UUID appears twice, as owner and as the first subscriber.
        assertTrue(json.contains("\"Orange\"") && json.split(owner, -1).length - 1 == 2, json);
    }

    @Test
    void createRefusesMissingOrTakenNameAndASecondCarrier() throws IOException {
        twoCarriers();
        has(run("Carol /carrier create"), "Utilisation : /carrier create <nom>");
        // The taken-name check ignores case, so oRANGE clashes with the existing carrier.
        has(run("Carol /carrier create oRANGE"), "Ce nom d'opérateur est déjà pris.");
        // One carrier per owner: Alice already has one.
        has(run("Alice /carrier create Sosh"), "Vous possédez déjà un opérateur.");
        assertFalse(saved().contains("Sosh") || saved().contains("oRANGE"));
    }

    @Test
    void createWithAPriceWithdrawsItOrIsRefusedWithoutFunds() throws IOException {
        config("economy:\n  carrier-creation:\n    enabled: true\n    price: 1000\n");
        start();
        run("join Alice", "join Bob", "money Alice 1500", "money Bob 999.99");
        // Bob is one cent short of the 1000 price, so he is refused and keeps 999.99, while
        // Alice's 1500 drops to 500.00.
        has(run("Bob /carrier create Free", "money Bob 0"),
                "Fonds insuffisants : créer un opérateur coûte 1000.00 $.", "balance: 999.99");
        has(run("Alice /carrier create Orange", "money Alice 0"),
                "Vous avez payé 1000.00 $.", "Opérateur Orange créé !", "balance: 500.00");
        assertFalse(saved().contains("Free"));
    }

    @Test
    void infoShowsOwnOrNamedCarrier() {
        twoCarriers();
        has(run("Bob /carrier info"), "--- Opérateur Free ---", "Directeur : Bob");
        // The name is matched without case, and a new carrier's text price is 0.0.
        has(run("Carol /carrier info orange"), "--- Opérateur Orange ---", "Directeur : Alice", "SMS : 0.0");
        // Carol owns no carrier, so info without a name only prints the usage.
        has(run("Carol /carrier info"), "Utilisation : /carrier info <opérateur>");
        has(run("Carol /carrier info Nope"), "Opérateur introuvable : Nope");
    }

    @Test
    void listNamesEveryCarrierAndItsDirector() {
        twoCarriers();
        has(run("Carol /carrier list"), "--- Opérateurs ---", "- Orange (directeur : Alice)",
                "- Free (directeur : Bob)");
    }

    @Test
    void subscribeOnceOnly() throws IOException {
        twoCarriers();
        has(run("Carol /carrier subscribe orange"), "Vous êtes maintenant abonné à Orange.");
        assertTrue(saved().contains(StandinServer.offlineUuid("Carol").toString()));
        // A second subscription is refused even with the name typed in another case.
        has(run("Carol /carrier subscribe Orange"), "Vous êtes déjà abonné à cet opérateur.");
        has(run("Carol /carrier subscribe Nope"), "Opérateur introuvable : Nope");
        // Carol's subscription added to Alice's own gives 2.
        has(run("Alice /carrier info"), "Abonnés : 2");
    }

    @Test
    void ownerSetsEverySettingAndInfoShowsIt() throws IOException {
        twoCarriers();
        // Each setting prints its own confirmation, and the rename takes effect at once, so later
        // lines address the carrier by its new name.
        has(run("Alice /carrier Orange set textPrice 2.5", "Alice /carrier Orange set minutePrice 1",
                "Alice /carrier Orange set subscriptionPrice 10", "Alice /carrier Orange set color #ff8800",
                "Alice /carrier Orange set name Sosh"),
                "Prix du SMS fixé à 2.5.", "Couleur de l'opérateur mise à jour.",
                "L'opérateur s'appelle désormais Sosh.");
        has(run("Alice /carrier info"), "--- Opérateur Sosh ---", "SMS : 2.5", "Appel : 1.0 / min",
                "Abonnement : 10.0");
        has(saved(), "\"Sosh\"", "\"#ff8800\"", "\"textPrice\": 2.5");
        // Handing over ownership makes Carol director, and her UUID is what gets saved.
        has(run("Alice /carrier Sosh set owner Carol", "Carol /carrier info"),
                "L'opérateur appartient désormais à Carol.", "Directeur : Carol");
        has(saved(), StandinServer.offlineUuid("Carol").toString());
    }

    @Test
    void setIsRefusedToOthersAndForBadValues() throws IOException {
        twoCarriers();
        has(run("Bob /carrier Orange set textPrice 3"), "Vous n'êtes pas le propriétaire de cet opérateur.");
        // Bob, a plain player, is refused, but Carol, an op, may change another owner's carrier.
        has(run("Carol /carrier Orange set textPrice 3"), "Prix du SMS fixé à 3.");
        // The refused value leaves minutePrice at its default 0.0, as info shows below.
        has(run("Alice /carrier Orange set minutePrice abc"), "Valeur invalide : entrez un nombre");
        // #abz holds a non-hex digit and red is no # code, so both are refused.
        has(run("Alice /carrier Orange set color #abz", "Alice /carrier Orange set color red"),
                "Couleur invalide");
        // The rename clash check also ignores case.
        has(run("Alice /carrier Orange set name free"), "Ce nom est déjà utilisé par un autre opérateur.");
        has(run("Alice /carrier Orange set owner Nobody"), "Joueur introuvable");
        has(run("Alice /carrier info"), "--- Opérateur Orange ---", "Directeur : Alice", "SMS : 3.0",
                "Appel : 0.0 / min");
        String json = saved();
        // The untouched default colour is saved as #0000FF, and none of the refused values reached
        // the file.
        assertTrue(json.contains("\"#0000FF\"") && !json.contains("#abz") && !json.contains("\"free\""), json);
    }

    @Test
    void peerAddRemoveRefusingSelfDuplicatesAndUnknown() throws IOException {
        twoCarriers();
        has(run("Alice /carrier Orange peer add Free", "Alice /carrier info"),
                "Partenaire ajouté : Free", "Partenaires : 1");
        // The peer is saved by its carrier UUID, not by its name.
        assertTrue(saved().contains(plugin().getCarrierManager().getCarrier("Free").getUuid().toString()));
        has(run("Alice /carrier Orange peer add free"), "Cet opérateur est déjà partenaire.");
        // Self-peering is caught even when the name differs in case.
        has(run("Alice /carrier Orange peer add orange"), "Un opérateur ne peut pas être son propre partenaire.");
        has(run("Alice /carrier Orange peer add Nope"), "Opérateur partenaire introuvable.");
        // Only the owner may remove a peer.
        has(run("Bob /carrier Orange peer remove Free"), "Vous n'êtes pas le propriétaire");
        has(run("Alice /carrier Orange peer remove Free", "Alice /carrier info"),
                "Partenaire retiré : Free", "Partenaires : 0");
    }

    @Test
    void tabCompletesByPosition() {
        twoCarriers();
        // At the first word the list is the subcommands followed by each carrier's name.
        assertEquals("[tab] create, info, list, subscribe, Orange, Free", run("tab Alice /carrier "));
        // Prefixes match without case, so S gives subscribe.
        assertEquals("[tab] subscribe", run("tab Alice /carrier S"));
        assertEquals("[tab] Orange", run("tab Alice /carrier info o"));
        // A carrier name in first place, typed in any case, is followed by set or peer.
        assertEquals("[tab] set, peer", run("tab Alice /carrier orange "));
        assertEquals("[tab] textPrice", run("tab Alice /carrier Orange set t"));
        assertEquals("[tab] add, remove", run("tab Alice /carrier Orange peer "));
        // After peer add, only the other carrier is offered, not Alice's own.
        assertEquals("[tab] Free", run("tab Alice /carrier Orange peer add "));
        // An unknown carrier name gives no suggestion.
        assertEquals("[tab] (none)", run("tab Alice /carrier Nope set "));
    }
}
