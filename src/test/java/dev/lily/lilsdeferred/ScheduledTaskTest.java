/*
 * Checks scheduled tasks through console commands. A due task runs exactly once, and the per-check
 * limit spreads tasks due together over separate checks. A failing command is retried until
 * max-attempts and then stays FAILED. Malformed input is answered without storing a row.
 */
package dev.lily.lilsdeferred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduledTaskTest {

    @TempDir
    Path folder;

    private TestServer server;

    @AfterEach
    void stop() throws InterruptedException {
        server.stop();
    }

    @Test
    void scheduledCommandRunsOnceWhenDue() throws Exception {
        // With a limit of one task per check, two tasks due at the same moment must run in two
        // different checks.
        server = TestServer.start(folder, "max-tasks-per-check: 1");

        server.console("deferred in 2s say hello");
        server.console("deferred in 2s say world");
        server.await("Task #2 scheduled for ");
        assertEquals("PENDING", server.sql("SELECT status FROM deferred_tasks WHERE id = 1").get(0).get(0));

        // One task a check: world waits for the check a second after hello's.
        server.await("[Server] hello");
        // At the moment hello appears, world must still be absent, which proves the two ran in
        // separate checks.
        assertFalse(server.output().contains("[Server] world"));
        server.await("[Server] world");
        // The pause lets any repeated run of hello show up before the count is checked.
        Thread.sleep(1_500L);
        assertEquals(1, server.count("[Server] hello"));

        List<String> row = server.sql("""
                SELECT status, trigger_type, attempts, started_at, completed_at, execute_after - created_at
                FROM deferred_tasks WHERE id = 1
                """).get(0);
        assertEquals(List.of("COMPLETED", "SCHEDULED", "1"), row.subList(0, 3));
        assertNotNull(row.get(3));
        assertNotNull(row.get(4));
        // Times are stored as epoch milliseconds, so "in 2s" makes execute_after exceed created_at
        // by about 2000, allowed within 100 ms.
        assertEquals(2_000L, Long.parseLong(row.get(5)), 100L);
    }

    @Test
    void failingCommandIsRetriedUntilMaxAttempts() throws Exception {
        // A two-tick check and a one-second retry delay let all three attempts finish within a
        // short wait.
        server = TestServer.start(folder, "check-interval-ticks: 2", "max-attempts: 3", "retry-delay-seconds: 1");

        server.console("deferred in 1s nosuchcommand");
        server.awaitRow("SELECT status, attempts FROM deferred_tasks", List.of("FAILED", "3"));

        // No fourth run follows, even after another retry delay.
        Thread.sleep(1_500L);
        assertEquals(List.of("FAILED", "3", "Unknown command: nosuchcommand"),
                server.sql("SELECT status, attempts, last_error FROM deferred_tasks").get(0));
    }

    @Test
    void wrongInputIsAnsweredAndStoresNothing() throws Exception {
        server = TestServer.start(folder);

        server.console("deferred in");
        server.console("deferred in 5m");
        server.console("deferred in 0s say x");
        server.console("deferred in 5x say x");
        // Long.MAX_VALUE seconds is refused as an invalid duration, as are zero and an unknown
        // unit.
        server.console("deferred in 9223372036854775807s say x");
        server.console("deferred in 5s /");

        server.await("The task could not be created.");
        // Two usage lines, for "in" with nothing and "in 5m" without a command. Three invalid
        // durations: 0s, 5x and the huge value. The lone slash leaves an empty command.
        assertEquals(2, server.count("Usage: /deferred in <duration> <command>"));
        assertEquals(3, server.count("Invalid duration."));
        assertTrue(server.output().contains("Error while creating scheduled task: Command cannot be empty."));
        assertEquals(List.of(List.of("0")), server.sql("SELECT COUNT(*) FROM deferred_tasks"));
    }
}
