/*
 * Tests /phone and the placeholder values on a single 4G site. Alice stands beside the site, Bob
 * is subscribed far off, and Carol joins where a test needs a third phone. The tests cover info,
 * subscribing, texts and their delay, calls and conferences, settings and tab completion. They
 * also check how distance, solid blocks, peers and broken or inactive transmitters change signal
 * and latency.
 */
package fr.renrorel.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** /phone, its signal rules and the PlaceholderAPI expansion, through typed lines. */
class PhoneCommandTest extends ServerTest {

    /**
     * Four placeholders joined by |, so each papi line reads signal|carrier|roaming carrier|speed,
     * and the roaming field is empty when the player is on their own network.
     */
    private static final String PAPI = " %tabernatelecom_signal%|%tabernatelecom_carrier%|"
            + "%tabernatelecom_roaming_carrier%|%tabernatelecom_speed%";

    /** Orange's 4G (range 150, speed 1.0) on bars at 0 64 3; Alice beside it, Bob subscribed 90 blocks away. */
    private String setup(String... more) {
        start();
        // Between commands the tp lines turn Alice's view, first towards the iron block the site
        // is created on, then towards the bars that take the transmitter.
        String out = run("join Alice op", "money Alice 100000", "Alice /carrier create Orange",
                "setblock 0 63 3 IRON_BLOCK", "setblock 0 64 3 IRON_BARS", "tp Alice 0.5 64 0.5 0 35",
                "Alice /tower create Orange", "tp Alice 0.5 64 0.5 0 20", "Alice /tower setnetwork Orange 4G",
                "join Bob", "Bob /phone subscribe Orange", "tp Bob 0.5 64 90.5");
        // Checked here so that a broken setup fails at once instead of inside a later assertion.
        assertTrue(out.contains("Émetteur 4G installé sur le site #1."), out);
        return out + "\n" + run(more);
    }

    @Test
    void infoShowsSignalNetworkLatencyPlanCallAndSettings() {
        String out = setup("Alice /carrier Orange set textPrice 2.5", "Alice /phone", "join Carol", "Carol /phone info");
        // Alice beside the tower gets 4G at 1.0 s, while Carol, with no plan, gets no signal, no
        // carrier and no latency.
        has(out, "[Alice] [Télécom] Réseau : 4G", "[Alice] [Télécom] Opérateur : Orange",
                "[Alice] [Télécom] Latence : 1.0 s", "[Alice] [Télécom] Forfait : Orange", "[Alice] [Télécom]  - SMS : 2.5",
                "[Alice] [Télécom] Ligne libre", "[Alice] [Télécom]  - Sonnerie : default",
                "[Alice] [Télécom]  - Ne pas déranger : désactivé",
                "[Carol] [Télécom] Réseau : [■■■■■] Aucun signal", "[Carol] [Télécom] Opérateur : Aucun Service",
                "[Carol] [Télécom] Latence : indisponible", "[Carol] [Télécom] Forfait : aucun");
    }

    @Test
    void subscribeAndUnsubscribe() {
        String out = setup("Bob /phone subscribe Orange", "Bob /phone subscribe Free", "Bob /phone subscribe",
                "Bob /phone unsubscribe", "Bob /phone");
        // Once unsubscribed, Bob loses both his plan and his signal.
        has(out, "[Bob] [Télécom] Abonnement à Orange activé.", "[Bob] [Télécom] Vous êtes déjà abonné",
                "[Bob] [Télécom] Opérateur introuvable : Free", "[Bob] [Télécom] Utilisation : /phone subscribe",
                "[Bob] [Télécom] Abonnement à Orange résilié.", "[Bob] [Télécom] Forfait : aucun",
                "[Bob] [Télécom] Réseau : [■■■■■] Aucun signal");
    }

    @Test
    void textArrivesAfterTheSendersDelayAndReplyAnswersIt() {
        // Alice's 1.0 s latency is 20 ticks: after 19 nothing has arrived, and the next tick
        // delivers the text.
        String out = setup("Alice /phone sms Bob Salut Bob", "wait 19");
        has(out, "[Alice] [Télécom] Envoi du message... (1.0 s)");
        assertFalse(out.contains("SMS de"), out);
        // reply answers the last sender, and Bob's farther position makes his text take 1.6 s.
        out = run("wait 1", "Bob /phone reply Coucou toi", "wait 31");
        has(out, "[Bob] [Télécom] [SMS de Alice] Salut Bob", "[Alice] [Télécom] [SMS à Bob] Salut Bob",
                "[Bob] [Télécom] Envoi du message... (1.6 s)", "[Alice] [Télécom] [SMS de Bob] Coucou toi");
    }

    @Test
    void textRefusals() {
        // Carol at z 200 is beyond the 150 range of the 4G, so she can neither receive nor send;
        // message works like sms.
        String out = setup("join Carol", "Carol /phone subscribe Orange", "tp Carol 0.5 64 200",
                "Alice /phone message Carol allo", "Carol /phone sms Alice allo", "Carol /phone reply allo",
                "Alice /phone sms Zed allo", "Alice /phone sms Bob", "Alice /phone sms Bob hop", "wait 20",
                "quit Bob", "Alice /phone reply hop", "Alice /phone sms Bob hop");
        has(out, "[Alice] [Télécom] Votre correspondant n'a pas de réseau.", "[Carol] [Télécom] Vous n'avez pas de réseau.",
                "[Carol] [Télécom] Aucun message auquel répondre.", "[Alice] [Télécom] Utilisation : /phone sms",
                "[Alice] [Télécom] Ce joueur n'est plus en ligne.");
        // Three pieces mean two matches: the unknown Zed, and Bob after he quit; a reply to the
        // offline Bob gets its own message instead.
        assertTrue(out.split("\\[Alice] \\[Télécom] Joueur introuvable ou hors ligne\\.", -1).length == 3, out);
    }

    @Test
    void callAnswerAndEnd() {
        // Once Alice ends, the call is over for Bob too, so his own end finds no call.
        String out = setup("Alice /phone call Bob", "Bob /phone answer", "Bob /phone", "Alice /phone end",
                "Bob /phone end");
        has(out, "[Alice] [Télécom] Appel vers Bob...", "[Bob] [Télécom] Alice vous appelle !",
                "[Alice] [Télécom] Bob a décroché. Appel en cours.", "[Bob] [Télécom] Vous êtes en ligne avec Alice.",
                "[Bob] [Télécom] Appel en cours", "[Bob] [Télécom] Participants : 1", "[Bob] [Télécom] Alice a raccroché.",
                "[Bob] [Télécom] Appel terminé.", "[Alice] [Télécom] Appel terminé.",
                "[Bob] [Télécom] Vous n'êtes pas en appel.");
    }

    @Test
    void aThirdPlayerWhoAnswersJoinsAConference() {
        // Alice calling Carol while already with Bob adds Carol to the same call, and Participants
        // counts the others, so Bob sees 2.
        String out = setup("join Carol", "Carol /phone subscribe Orange", "Alice /phone call Bob", "Bob /phone answer",
                "Alice /phone call Carol", "Carol /phone answer", "Bob /phone");
        has(out, "[Bob] [Télécom] Carol rejoint la conférence.", "[Alice] [Télécom] Carol a été ajouté à l'appel.",
                "[Carol] [Télécom] Vous avez rejoint l'appel de Alice.", "[Bob] [Télécom] Participants : 2");
        // Carol leaving drops the count back to 1, and Bob ending closes the call for Alice as
        // well.
        out = run("Carol /phone end", "Alice /phone", "Bob /phone end");
        has(out, "[Alice] [Télécom] Carol a raccroché.", "[Bob] [Télécom] Carol a raccroché.",
                "[Alice] [Télécom] Participants : 1", "[Alice] [Télécom] Appel terminé.");
    }

    @Test
    void callRefusals() {
        // In order: a self-call, Carol out of range both ways, an unknown player, no argument,
        // answer and end with nothing pending, do-not-disturb, and then a busy line once Carol is
        // back in range while Bob is on a call.
        String out = setup("join Carol", "Carol /phone subscribe Orange", "tp Carol 0.5 64 200", "Bob /phone call Bob",
                "Alice /phone call Carol", "Carol /phone call Alice", "Alice /phone call Zed", "Alice /phone call",
                "Alice /phone answer", "Alice /phone end", "Bob /phone set dnd true", "Alice /phone call Bob",
                "Bob /phone answer", "Bob /phone set dnd false", "Alice /phone call Bob", "Bob /phone answer",
                "tp Carol 0.5 64 0.5", "Carol /phone call Bob");
        has(out, "[Bob] [Télécom] Vous ne pouvez pas vous appeler vous-même.", "[Alice] [Télécom] Carol n'a pas de réseau.",
                "[Carol] [Télécom] Vous n'avez pas de réseau.", "[Alice] [Télécom] Joueur introuvable ou hors ligne.",
                "[Alice] [Télécom] Utilisation : /phone call", "[Alice] [Télécom] Aucun appel en attente.",
                "[Alice] [Télécom] Vous n'êtes pas en appel.",
                "[Alice] [Télécom] Votre correspondant ne souhaite pas être dérangé.",
                "[Bob] [Télécom] Aucun appel en attente.", "[Carol] [Télécom] La ligne est occupée.");
    }

    @Test
    void setRingtoneAndDoNotDisturb() {
        // volume is not a setting, and dnd without a value prints the usage.
        String out = setup("Bob /phone set ringtone Marimba", "Bob /phone set dnd true", "Bob /phone",
                "Bob /phone set volume 3", "Bob /phone set dnd");
        has(out, "[Bob] [Télécom] Sonnerie réglée sur Marimba.", "[Bob] [Télécom] Ne pas déranger : activé",
                "[Bob] [Télécom]  - Sonnerie : Marimba", "[Bob] [Télécom]  - Ne pas déranger : activé",
                "[Bob] [Télécom] Réglage inconnu.", "[Bob] [Télécom] Utilisation : /phone set");
    }

    @Test
    void tabCompletion() {
        // An unknown word prints the usage that lists the subcommands.
        String out = setup("tab Alice /phone ", "tab Alice /phone subscribe ", "tab Alice /phone set ", "Alice /phone x");
        has(out, "[tab] subscribe, unsubscribe, message, reply, call, answer, end, info, set", "[tab] Orange",
                "[tab] ringtone, dnd", "[Alice] [Télécom] Utilisation : /phone <info|");
    }

    @Test
    void placeholdersShowSignalCarrierRoamingAndSpeed() {
        // Carol's own carrier has no site, so her signal comes through its peer: the carrier field
        // shows her plan and the roaming field shows the peer. Bob, about 87 blocks from the bars,
        // gets 3 of 5 bars and 1.6 s.
        String out = setup("join Carol", "Carol /carrier create Free", "Carol /carrier Free peer add Orange",
                "papi Alice" + PAPI, "papi Carol" + PAPI, "papi Bob" + PAPI);
        has(out, "[papi] §f4G [§a■■■■■§f]|Orange||1.0s", "[papi] §f4G [§a■■■■■§f]|Free|Orange|1.0s",
                "[papi] §f4G [§e■■■§8■■§f]|Orange||1.6s");
    }

    @Test
    void signalFadesWithDistanceUpToTheTypesRange() {
        // Bob at z 152.5 is about 149.5 blocks from the bars at z 3, just inside the 150 range,
        // and keeps one red bar at 2.0 s; at z 153.5 he is just outside and has no signal.
        String out = setup("tp Bob 0.5 64 152.5", "papi Bob" + PAPI, "tp Bob 0.5 64 153.5", "papi Bob" + PAPI, "Bob /phone");
        has(out, "[papi] §f4G [§c■§8■■■■§f]|Orange||2.0s", "[papi] §c📡 §f[§8■■■■■§f]|Orange||N/A",
                "[Bob] [Télécom] Réseau : [■■■■■] Aucun signal");
    }

    @Test
    void solidBlocksBetweenWeakenTheSignalByModifierAndGlobalFactor() throws Exception {
        config("global_shadow_factor: 0.2\n");
        // 4G shadowUnit 1.5 x 0.2: STONE (1.0) takes 0.3 of Bob's 0.42, OBSIDIAN (1.5) all of it.
        // A block just behind the transmitter, seen from Alice, is not between them.
        String out = setup("setblock 0 60 50 STONE", "papi Bob %tabernatelecom_speed%", "setblock 0 65 50 STONE",
                "papi Bob %tabernatelecom_speed%", "setblock 0 65 50 OBSIDIAN", "papi Bob %tabernatelecom_speed%",
                "setblock 0 64 4 STONE", "papi Alice %tabernatelecom_speed%");
        // The stone at y 60 lies below the line from Bob, so he stays at 1.6 s. At y 65 it cuts
        // his 0.42 to 0.12 and the latency rises to 1.9 s. Obsidian takes more than 0.42 and
        // leaves nothing. The stone at z 4, behind the bars as seen from Alice, leaves her at 1.0
        // s.
        has(out, "STONE\n[papi] 1.6s", "[papi] 1.9s", "[papi] N/A", "STONE\n[papi] 1.0s");
    }

    @Test
    void peersGiveRoamingAndBrokenOrInactiveTransmittersGiveNone() {
        // Without the peer Carol has no signal; with it she is served by the peer while her plan
        // stays her own; removing it ends that again.
        String out = setup("join Carol", "Carol /carrier create Free", "Carol /phone", "Carol /carrier Free peer add Orange",
                "Carol /phone", "Carol /carrier Free peer remove Orange", "papi Carol %tabernatelecom_speed%");
        has(out, "[Carol] [Télécom] Réseau : [■■■■■] Aucun signal", "[Carol] [Télécom] Opérateur : Orange",
                "[Carol] [Télécom] Forfait : Free", "[papi] N/A");
        // A 2G on the bars above: the faster 4G serves while it works, then the 2G, then nothing.
        out = run("setblock 0 65 3 IRON_BARS", "tp Alice 0.5 64 0.5 0 5", "Alice /tower setnetwork Orange 2G",
                "papi Alice" + PAPI, "Alice /tower break 1 Orange 4G", "papi Alice" + PAPI);
        // While both work, the faster 4G serves at 1.0 s; once it is broken, the 2G serves at 3.0
        // s with full bars.
        has(out, "|Orange||1.0s", "[papi] §f2G [§a■■■■■§f]|Orange||3.0s");
        // Every transmitter on every site is switched off directly, with no command, to show that
        // inactive ones serve nobody.
        plugin().getTowerManager().getAllSites().forEach(s -> s.getCarrierTransmitters().values()
                .forEach(ts -> ts.forEach(t -> t.setActive(false))));
        has(run("papi Alice" + PAPI), "|Orange||N/A");
        // Bob loses his network too, so his text is refused.
        has(run("Bob /phone sms Alice allo"), "[Bob] [Télécom] Vous n'avez pas de réseau.");
    }
}
