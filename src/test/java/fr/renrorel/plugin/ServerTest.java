package fr.renrorel.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandinServer;

/**
 * Runs the plug-in on the stand-in server in a fresh folder, driven by console lines as a user
 * types them.
 */
public abstract class ServerTest {

    @TempDir
    protected Path dir;
    protected StandinServer server;
    /** Everything the server printed since the test began, start and stop included. */
    protected final ByteArrayOutputStream console = new ByteArrayOutputStream();

    /** Settings merged into config.yml before the next start, e.g. "failures:\n  enabled: true". */
    protected void config(String yaml) throws IOException {
        File file = dataFile("config.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), yaml);
    }

    protected File dataFile(String name) {
        return new File(dir.toFile(), "plugins/TabernaTelecom/" + name);
    }

    protected void start() {
        server = new StandinServer(dir.toFile(), new PrintStream(console, true, StandardCharsets.UTF_8));
        server.start();
    }

    protected void restart() {
        server.stop();
        start();
    }

    /** Runs each line and returns all that was printed, one line each. */
    protected String run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(server.run(line));
        }
        return String.join("\n", out);
    }

    /** Fails unless the output holds every part. */
    protected static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), part + " missing in:\n" + out);
        }
    }

    protected TelecomPlugin plugin() {
        return TelecomPlugin.getInstance();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }
}
