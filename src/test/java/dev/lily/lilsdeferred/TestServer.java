package dev.lily.lilsdeferred;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * The plug-in on the stand-in server in a test's folder, with what the server printed.
 */
final class TestServer {

    /**
     * Relative to a test's folder; it must match plugins/ plus the plug-in name that the server
     * reads from plugin.yml.
     */
    static final Path PLUGIN_FOLDER = Path.of("plugins", "LilsDeferred");

    private final Path folder;

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    final StandInServer server;

    static TestServer start(Path folder, String... settings) throws IOException {
        // The config is written before the server is built, so it exists before the plug-in is
        // enabled.
        configure(folder, settings);
        TestServer server = new TestServer(folder);
        server.await("LilsDeferred ready.");
        return server;
    }

    /**
     * Each setting such as "max-attempts: 1" replaces the line of that key in the plug-in's
     * config.yml, which starts as the bundled one.
     */
    static void configure(Path folder, String... settings) throws IOException {
        Path config = folder.resolve(PLUGIN_FOLDER).resolve("config.yml");

        if (!Files.exists(config)) {
            Files.createDirectories(config.getParent());
            try (InputStream bundled = TestServer.class.getResourceAsStream("/config.yml")) {
                Files.copy(bundled, config);
            }
        }

        for (String setting : settings) {
            // The key keeps its colon, so "max-attempts:" does not match a line such as
            // "max-attempts-total: 3".
            String key = setting.substring(0, setting.indexOf(':') + 1);
            List<String> lines = new ArrayList<>();
            for (String line : Files.readAllLines(config)) {
                // Indentation before the key is kept, and every matching line changes, whatever
                // its section: "  max-attempts: 3" becomes "  max-attempts: 1".
                lines.add(line.trim().startsWith(key) ? line.substring(0, line.indexOf(key)) + setting : line);
            }
            Files.write(config, lines);
        }
    }

    /**
     * Starts the server without waiting for the plug-in to be ready.
     */
    TestServer(Path folder) {
        this.folder = folder;
        this.server = new StandInServer(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
        // start returns only after onEnable has run on the main thread.
        server.start();
    }

    void console(String line) {
        server.runCommand(server.getConsoleSender(), line);
    }

    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    int count(String text) {
        // Pattern.quote makes the text literal, and limit -1 keeps a trailing empty part: "a.b."
        // split on "." gives 3 parts, so 2 matches.
        return output().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    /**
     * Waits up to ten seconds until the output holds the text the given number of times.
     */
    void await(String text, int times) {
        long deadline = System.currentTimeMillis() + 10_000L;

        // The whole output counts, including what was printed before the call, so times is a
        // running total.
        while (count(text) < times) {
            if (System.currentTimeMillis() > deadline) {
                fail("Waited for \"" + text + "\" x" + times + " in:\n" + output());
            }

            try {
                Thread.sleep(20L);
            } catch (InterruptedException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    void await(String text) {
        await(text, 1);
    }

    /**
     * Waits up to ten seconds until the query's first row is the expected one.
     */
    void awaitRow(String sql, List<String> expected) throws SQLException, InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000L;
        List<List<String>> rows = sql(sql);

        // Only the first row is compared, with every value as a string, such as "1" for a number.
        while (rows.isEmpty() || !rows.get(0).equals(expected)) {
            if (System.currentTimeMillis() > deadline) {
                fail(sql + " gave " + rows + ", not " + expected + ", in:\n" + output());
            }

            Thread.sleep(50L);
            rows = sql(sql);
        }
    }

    void stop() throws InterruptedException {
        server.stop();
    }

    /**
     * Runs SQL on the plug-in's database and returns the rows' columns as strings (null for NULL).
     */
    List<List<String>> sql(String sql) throws SQLException {
        String url = "jdbc:sqlite:" + folder.resolve(PLUGIN_FOLDER).resolve("deferred.db");
        List<List<String>> rows = new ArrayList<>();

        try (Connection connection = DriverManager.getConnection(url);
             Statement statement = connection.createStatement()) {
            // A statement without a result set, such as an UPDATE, gives no rows.
            if (!statement.execute(sql)) {
                return rows;
            }

            try (ResultSet resultSet = statement.getResultSet()) {
                while (resultSet.next()) {
                    List<String> row = new ArrayList<>();
                    for (int column = 1; column <= resultSet.getMetaData().getColumnCount(); column++) {
                        row.add(resultSet.getString(column));
                    }
                    rows.add(row);
                }
            }
        }

        return rows;
    }
}
