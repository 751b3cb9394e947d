/*
 * Drives a test server through console commands and simulated joins and quits to check next-login
 * tasks. They are stored against a known player with no due time and run only when that player
 * joins. They run in creation order and only once. A failing one waits for a manual retry and the
 * player's next join.
 */
package dev.lily.lilsdeferred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NextLoginTest {

    @TempDir
    Path folder;

    private TestServer server;

    @AfterEach
    void stop() throws InterruptedException {
        server.stop();
    }

    @Test
    void tasksRunAtTheNextJoinOldestFirst() throws Exception {
        server = TestServer.start(folder);
        // Joining and quitting makes Steve a known player who is offline; a player who never
        // joined is refused, as the second test shows.
        String steveId = server.server.join("Steve").getUniqueId().toString();
        server.server.quit("Steve");

        server.console("deferred player Steve next-login say welcome back");
        // The lowercase name is stored as "Steve". That is why DISTINCT folds both rows into the
        // single expected row, whose execute_after is null.
        server.console("deferred player steve next-login say second");
        server.await("Task #2 will run when Steve next joins.");
        assertEquals(List.of(Arrays.asList("PENDING", "NEXT_LOGIN", steveId, "Steve", null)),
                server.sql("SELECT DISTINCT status, trigger_type, target_uuid, target_name, execute_after"
                        + " FROM deferred_tasks"));

        server.server.join("Alex");
        // Another player's join must not run Steve's tasks. The pause gives any wrong run time to
        // reach the output.
        Thread.sleep(1_500L);
        assertFalse(server.output().contains("[Server] welcome back"));

        server.server.join("Steve");
        server.await("[Server] second");
        String output = server.output();
        // The first-created task's output comes before the second's, so each task ran after the
        // one before it.
        assertTrue(output.indexOf("[Server] welcome back") < output.indexOf("[Server] second"));

        server.server.quit("Steve");
        server.server.join("Steve");
        // Joining again after both completed runs nothing more: the count stays at one and every
        // row is COMPLETED.
        Thread.sleep(500L);
        assertEquals(1, server.count("[Server] welcome back"));
        assertEquals(List.of(List.of("COMPLETED")), server.sql("SELECT DISTINCT status FROM deferred_tasks"));
    }

    @Test
    void unknownPlayersAndWrongFormsAreRefused() throws Exception {
        server = TestServer.start(folder);

        server.console("deferred player Steve next-login say welcome");
        server.await("Player Steve has never joined this server.");

        server.server.join("Steve");
        server.console("deferred player");
        server.console("deferred player Steve");
        server.console("deferred player Steve next-login");
        server.console("deferred player Steve later say hi");
        // Each of the four malformed forms answers with the same usage line, and none of them
        // stores a row.
        assertEquals(4, server.count("Usage: /deferred player <name> next-login <command>"));
        assertEquals(List.of(List.of("0")), server.sql("SELECT COUNT(*) FROM deferred_tasks"));
    }

    @Test
    void failedTaskWaitsForManualRetryAndTheNextJoin() throws Exception {
        // max-attempts is 3 with no retry delay. Even so, after one failed run at join the row is
        // FAILED with one attempt, so no automatic retry follows a next-login failure.
        server = TestServer.start(folder, "max-attempts: 3", "retry-delay-seconds: 0");
        server.server.join("Steve");
        server.server.quit("Steve");
        server.console("deferred player Steve next-login nosuchcommand");
        server.await("Task #1 will run");

        server.server.join("Steve");
        Thread.sleep(1_500L);
        List<String> row = server.sql("SELECT status, attempts, last_error FROM deferred_tasks").get(0);
        assertEquals(List.of("FAILED", "1", "Unknown command: nosuchcommand"), row);

        server.console("deferred retry 1");
        server.await("Task #1 will be retried.");
        // A retry makes the row PENDING again and keeps execute_after null, so it still waits for
        // a join rather than a due time.
        assertEquals(Arrays.asList("PENDING", null),
                server.sql("SELECT status, execute_after FROM deferred_tasks").get(0));

        server.server.quit("Steve");
        server.server.join("Steve");
        // attempts reaches 2 rather than restarting at 1, so the manual retry counts on top of the
        // first run.
        server.awaitRow("SELECT attempts FROM deferred_tasks", List.of("2"));
        assertNull(server.sql("SELECT execute_after FROM deferred_tasks").get(0).get(0));
    }
}
