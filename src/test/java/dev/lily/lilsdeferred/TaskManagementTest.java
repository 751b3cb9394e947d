/*
 * Tests the management commands end to end, each by sending console or player commands and
 * checking both the replies and the stored rows. The commands covered are list paging, inspect,
 * cancel, retry and reload. The tests also cover permission refusals, tab completion and the
 * history cleanup that runs soon after startup.
 */
package dev.lily.lilsdeferred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TaskManagementTest {

    @TempDir
    Path folder;

    private TestServer server;

    @AfterEach
    void stop() throws InterruptedException {
        server.stop();
    }

    @Test
    void listPagesNewestFirst() throws Exception {
        server = TestServer.start(folder);
        server.console("deferred list");
        server.await("No tasks on this page.");

        // Each task is due in an hour, so none runs during the test and all stay PENDING.
        for (int task = 1; task <= 12; task++) {
            server.console("deferred in 1h say n" + task);
            server.await("Task #" + task + " scheduled");
        }

        server.console("deferred list");
        server.await("#3 PENDING SCHEDULED say n3 Click to inspect");
        String page = server.output().substring(server.output().indexOf("Deferred tasks, page 1:"));
        // Page one holds ten tasks, #12 down to #3, newest first, so #2 falls to the next page.
        assertTrue(page.indexOf("#12 ") < page.indexOf("#11 ") && page.indexOf("#4 ") < page.indexOf("#3 "));
        assertFalse(page.contains("#2 "));

        server.console("deferred list 2");
        server.await("#1 PENDING SCHEDULED say n1");
        // Page two begins with #2 right after its heading and ends with #1.
        assertTrue(server.output().contains("Deferred tasks, page 2:\n#2 PENDING"));

        server.console("deferred list 3");
        // The second occurrence is awaited, since the first came from listing the empty table at
        // the start.
        server.await("No tasks on this page.", 2);
        server.console("deferred list 0");
        server.console("deferred list x");
        // Both page 0 and a page that is not a number answer with usage.
        assertEquals(2, server.count("Usage: /deferred list [page]"));
    }

    @Test
    void inspectShowsEveryDetail() throws Exception {
        // With max-attempts 1, task 1 fails on its first run and gets no retry.
        server = TestServer.start(folder, "max-attempts: 1");
        server.server.join("Steve");
        server.console("deferred in 1s nosuchcommand");
        server.console("deferred player Steve next-login say hi");
        server.awaitRow("SELECT status FROM deferred_tasks WHERE id = 1", List.of("FAILED"));

        server.console("deferred inspect 1");
        server.await("Last error: Unknown command: nosuchcommand");
        assertTrue(server.output().contains("""
                Task #1
                Status: FAILED
                Trigger: SCHEDULED
                Target: None
                Action: COMMAND
                Payload: nosuchcommand
                Due: """));

        server.console("deferred inspect 2");
        // A next-login task shows its target name and "N/A" for its missing due time.
        server.await("Task #2\nStatus: PENDING\nTrigger: NEXT_LOGIN\nTarget: Steve");
        server.await("Due: N/A\nCreated: ");
        // Only the failed task prints a last error line; task 2 never ran and shows none.
        assertEquals(1, server.count("Last error:"));

        server.console("deferred inspect 999");
        server.console("deferred inspect abc");
        server.console("deferred inspect 0");
        server.console("deferred inspect");
        server.await("Task #999 does not exist.");
        // "abc" and "0" both get the id message; 999 is a valid id with no row, and a missing id
        // gets usage.
        assertEquals(2, server.count("A task id is a positive whole number."));
        assertTrue(server.output().contains("Usage: /deferred inspect <id>"));
    }

    @Test
    void cancelledTasksNeverRun() throws Exception {
        server = TestServer.start(folder, "check-interval-ticks: 2", "max-attempts: 1");
        server.console("deferred in 1s say cancelled-run");
        server.console("deferred in 1s nosuchcommand");
        server.console("deferred cancel 1");
        server.await("Task #1 cancelled.");
        // Task 2 failing proves checks have run past the due time task 1 shared.
        server.awaitRow("SELECT status FROM deferred_tasks WHERE id = 2", List.of("FAILED"));

        Thread.sleep(1_000L);
        assertFalse(server.output().contains("[Server] cancelled-run"));
        // A cancelled row gets a completed_at time along with its CANCELLED status.
        assertNotNull(server.sql("SELECT completed_at FROM deferred_tasks WHERE id = 1 AND status = 'CANCELLED'")
                .get(0).get(0));

        // A FAILED task can still be cancelled, but an already cancelled one is refused.
        server.console("deferred cancel 2");
        server.await("Task #2 cancelled.");
        server.console("deferred cancel 1");
        server.await("Task #1 cannot be cancelled");
        server.console("deferred cancel 999");
        server.await("Task #999 does not exist.");
    }

    @Test
    void retriedFailedTaskRunsAgainAtOnce() throws Exception {
        server = TestServer.start(folder, "check-interval-ticks: 2", "max-attempts: 1");
        server.console("deferred in 1s nosuchcommand");
        server.console("deferred in 1h say later");
        server.awaitRow("SELECT status FROM deferred_tasks WHERE id = 1", List.of("FAILED"));

        server.console("deferred retry 1");
        server.await("Task #1 will be retried.");
        // A retry runs the task again without waiting, and attempts rises from 1 to 2. It ends
        // FAILED again because max-attempts is 1.
        server.awaitRow("SELECT attempts, status FROM deferred_tasks WHERE id = 1", List.of("2", "FAILED"));

        // A task that is still PENDING cannot be retried.
        server.console("deferred retry 2");
        server.await("Task #2 cannot be retried");
        server.console("deferred retry 999");
        server.await("Task #999 does not exist.");
    }

    @Test
    void reloadAppliesNewSettingsAndMessages() throws Exception {
        server = TestServer.start(folder, "check-interval-ticks: 2", "max-attempts: 3", "retry-delay-seconds: 1");

        // The config is rewritten after starting with max-attempts 3, and a message text is
        // changed in messages.yml, so the reload must pick up both.
        TestServer.configure(folder, "max-attempts: 1");
        Path messages = folder.resolve(TestServer.PLUGIN_FOLDER).resolve("messages.yml");
        Files.writeString(messages, Files.readString(messages)
                .replace("Configuration and messages reloaded.", "Reloaded anew."));
        server.console("deferred reload");
        server.await("Reloaded anew.");

        server.console("deferred in 1s nosuchcommand");
        server.awaitRow("SELECT status FROM deferred_tasks WHERE id = 1", List.of("FAILED"));
        Thread.sleep(1_500L);
        // After the pause, the row still shows one attempt, so the reloaded max-attempts of 1
        // stopped any retry.
        assertEquals(List.of("FAILED", "1"), server.sql("SELECT status, attempts FROM deferred_tasks").get(0));
    }

    @Test
    void playersWithoutPermissionAreRefused() throws Exception {
        server = TestServer.start(folder);
        Player steve = server.server.join("Steve");

        for (String command : List.of("in 5s say x", "player Steve next-login say x", "list", "inspect 1",
                "cancel 1", "retry 1", "reload")) {
            server.server.runCommand(steve, "deferred " + command);
        }

        // Every one of the seven subcommands is refused to a player without permission, and none
        // stores a row.
        assertEquals(7, server.count("[to Steve] [Deferred] You do not have permission to do that."));
        server.console("deferred bogus");
        // An unknown subcommand from the console answers with the main usage line.
        server.await("Usage: /deferred <in|player|list|inspect|cancel|retry|reload>");
        assertEquals(List.of(List.of("0")), server.sql("SELECT COUNT(*) FROM deferred_tasks"));
    }

    @Test
    void tabCompletionOffersOnlyWhatTheSenderMayUse() throws Exception {
        server = TestServer.start(folder);
        CommandSender console = server.server.getConsoleSender();
        Player steve = server.server.join("Steve");

        // The console gets all seven subcommands, a prefix narrows the list, and the following
        // arguments offer Steve, next-login or example durations.
        assertEquals(List.of("in", "player", "list", "inspect", "cancel", "retry", "reload"),
                server.server.complete(console, "deferred "));
        assertEquals(List.of("player"), server.server.complete(console, "deferred pl"));
        assertEquals(List.of("Steve"), server.server.complete(console, "deferred player "));
        assertEquals(List.of("next-login"), server.server.complete(console, "deferred player Steve "));
        assertEquals(List.of("30s", "5m", "1h", "1d"), server.server.complete(console, "deferred in "));
        // A player without permission is offered nothing at all.
        assertEquals(List.of(), server.server.complete(steve, "deferred "));
    }

    @Test
    void historyCleanupDeletesOnlyOldFinishedTasks() throws Exception {
        server = TestServer.start(folder);
        for (int task = 1; task <= 5; task++) {
            server.console("deferred in 1h say n" + task);
        }
        server.await("Task #5 scheduled");
        server.stop();

        // The two times lie 31 and 29 days back, on each side of the retention this test relies
        // on.
        long old = Instant.now().minus(Duration.ofDays(31)).toEpochMilli();
        long young = Instant.now().minus(Duration.ofDays(29)).toEpochMilli();
        server.sql("UPDATE deferred_tasks SET status = 'COMPLETED', completed_at = " + old + " WHERE id = 1");
        server.sql("UPDATE deferred_tasks SET status = 'CANCELLED', completed_at = " + old + " WHERE id = 2");
        server.sql("UPDATE deferred_tasks SET status = 'COMPLETED', completed_at = " + young + " WHERE id = 3");
        server.sql("UPDATE deferred_tasks SET status = 'FAILED', completed_at = " + old + " WHERE id = 4");
        // Task 5 stays PENDING despite an old completed_at, so it must survive because it is not
        // finished.
        server.sql("UPDATE deferred_tasks SET completed_at = " + old + " WHERE id = 5");

        // The cleanup's first run comes about a second after start. It removes only tasks 1 and 2,
        // old and COMPLETED or CANCELLED, and keeps the young task 3 and the FAILED task 4.
        server = TestServer.start(folder);
        server.await("Removed 2 finished task(s) from history.");
        assertEquals(List.of(List.of("3"), List.of("4"), List.of("5")),
                server.sql("SELECT id FROM deferred_tasks ORDER BY id"));
    }
}
