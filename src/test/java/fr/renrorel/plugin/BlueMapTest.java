/*
 * Drives a server through typed console lines and reads the map markers the plug-in publishes for
 * the world. For each carrier there is one marker set of sites and one of coverage circles, and
 * each circle is sized by the transmitter type's range and drawn in the carrier's colour. The test
 * then checks that a reload redraws the markers and that turning the integration off leaves no set
 * at all.
 */
package fr.renrorel.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Site markers and coverage circles of each carrier on the map of "world". */
class BlueMapTest extends ServerTest {

    @Test
    void eachCarrierHasItsSitesAndCoverageInItsColour() throws IOException {
        // defaultHidden puts hidden=true on every set, and debug produces the per-carrier console
        // line checked further down.
        config("integrations:\n  bluemap:\n    updateInterval: 1\n    defaultHidden: true\n    debug: true\n");
        start();
        // Orange (#ff8800) 4G and Free (default blue) 3G on site #1 at 0 63 3.
        run("join Alice op", "join Bob", "money Alice 100000", "money Bob 100000",
                "Alice /carrier create Orange", "Alice /carrier Orange set color #ff8800", "Bob /carrier create Free",
                "setblock 0 63 3 IRON_BLOCK", "setblock 0 64 3 IRON_BARS", "setblock 0 65 3 IRON_BARS",
                "tp Alice 0.5 64 0.5 0 45", "Alice /tower create Orange",
                "tp Alice 0.5 64 0.5 0 20", "Alice /tower setnetwork Orange 4G",
                "tp Bob 0.5 64 0.5 0 0", "Bob /tower setnetwork Free 3G");
        // Nothing is drawn before the timer's first run, so the map dump is empty.
        assertEquals("", run("bluemap"));
        // updateInterval: 1 s, so the timer redraws after 20 ticks.
        run("wait 20");
        // Both carriers share site #1, and each circle is centred on the site block's x and z, 0
        // and 3, with radius 150 for 4G and 220 for 3G; Bob's carrier set no colour, so it is
        // drawn in #0000ff.
        has(run("bluemap"),
                "set tabernatelecom_carrier_orange_towers \"[Télécom] Orange - Sites\" hidden=true",
                "\"[Télécom] Orange - Site #1 (4G)\" at 0.0 65.0 3.0 icon=assets/antenne-4g.png",
                "set tabernatelecom_carrier_orange_coverage \"[Télécom] Orange - Couverture\" hidden=true",
                "\"[Télécom] Portée 4G\" center 0.0 3.0 radius 150.0 y=63.18 fill=#ff8800/0.15 line=#ff8800/1.0",
                "set tabernatelecom_carrier_free_towers \"[Télécom] Free - Sites\" hidden=true",
                "\"[Télécom] Free - Site #1 (3G)\" at 0.0 65.0 3.0 icon=assets/antenne-3g.png",
                "\"[Télécom] Portée 3G\" center 0.0 3.0 radius 220.0 y=63.18 fill=#0000ff/0.15 line=#0000ff/1.0");
        // Only printed because debug is on.
        assertTrue(console.toString(StandardCharsets.UTF_8).contains("BlueMap : traitement de Orange ("));

        // A new transmitter shows after a reload (not before: the timer's next run is 20 ticks away).
        String before = run("setblock 0 66 3 IRON_BARS", "tp Alice 0.5 64 0.5 0 -20",
                "Alice /tower setnetwork Orange 5G", "bluemap");
        // The 5G was added after the last redraw, so the dump still lacks its circle.
        assertFalse(before.contains("Portée 5G"), before);
        run("Alice /tabernatelecom_reload", "wait 1");
        // After the reload the label lists 5G before 4G and the 5G icon is used.
        has(run("bluemap"), "\"[Télécom] Orange - Site #1 (5G/4G)\" at 0.0 65.0 3.0 icon=assets/antenne-5g.png",
                "\"[Télécom] Portée 5G\" center 0.0 3.0 radius 80.0 y=63.19 fill=#ff8800/0.15",
                "\"[Télécom] Portée 4G\"", "\"[Télécom] Free - Site #1 (3G)\"");

        // Turned off: no marker set at all.
        config("integrations:\n  bluemap:\n    enabled: false\n");
        restart();
        // With enabled: false after a restart, no marker set is created.
        assertEquals("", run("bluemap"));
    }
}
