/*
 * Checks the shaded jar after packaging. bStats must sit under the plug-in's own package with
 * nothing left under org/bstats. The jar must also start and stop on StandinServer in a separate
 * JVM without any exception in its log.
 */
package fr.renrorel.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs after `package` (failsafe), on the shaded jar, as README's start command does. */
class PluginJarIT {

    @Test
    void jarCarriesRelocatedBStatsAndStartsWithIt(@TempDir Path dir) throws Exception {
        String jar = System.getProperty("plugin.jar");
        String stubs = System.getProperty("stubs.dir");
        try (JarFile file = new JarFile(jar)) {
            assertNotNull(file.getEntry("fr/renrorel/plugin/bstats/bukkit/Metrics.class"));
            assertFalse(file.stream().anyMatch(e -> e.getName().startsWith("org/bstats")));
        }

        String cp = String.join(File.pathSeparator, jar, stubs + "/standin-server.jar", stubs + "/lib/*");
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", cp, "standin.StandinServer").directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("log.txt").toFile()).start();
        // A single stop line followed by end of input asks the server to shut down by itself.
        server.getOutputStream().write("stop\n".getBytes(StandardCharsets.UTF_8));
        server.getOutputStream().close();
        boolean ended = server.waitFor(60, TimeUnit.SECONDS);
        // Kills a server that is still running after 60 seconds; ended then stays false, and the
        // assertion shows the log.
        server.destroyForcibly();
        String log = Files.readString(dir.resolve("log.txt"));
        assertTrue(ended, log);

        assertTrue(log.contains("Plugin activé.") && log.contains("Plugin désactivé."), log);
        // A tab followed by at marks the frame lines of a stack trace.
        assertFalse(log.contains("relocated") || log.contains("Exception") || log.contains("\tat "), log);
    }
}
