/*
 * Starts the plugin, has a player run bare /carrier, then stops the server and checks the data
 * folder and console: the default config, network types and French language file are written, both
 * integrations and the plugin log their enabling and disabling, and nothing is logged as a
 * warning, error or exception.
 */
package fr.renrorel.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class StartTest extends ServerTest {

    @Test
    void enablesWithItsIntegrationsThenDisables() {
        start();
        String help = run("join Alice", "Alice /carrier");
        // The server is stopped before the console is read so that the disable message is already
        // in the log.
        server.stop();
        server = null;

        String log = console.toString(StandardCharsets.UTF_8);
        assertTrue(dataFile("config.yml").exists() && dataFile("network-types.json").exists()
                && dataFile("lang/fr.yml").exists());
        assertTrue(log.contains("Intégration PlaceholderAPI activée.") && log.contains("Intégration BlueMap activée.")
                && log.contains("Plugin activé.") && log.contains("Plugin désactivé."), log);
        assertFalse(log.contains("WARNING") || log.contains("SEVERE") || log.contains("Exception"), log);
        assertTrue(help.contains("[Alice] [Télécom] --- Aide /carrier ---"), help);
    }
}
