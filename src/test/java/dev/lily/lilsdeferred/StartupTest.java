/*
 * Starts the plugin on a temporary folder to check startup and recovery. A fresh start writes
 * messages.yml and leaves the schema at user_version 3. A database newer than that disables the
 * plugin. A restart marks a task left RUNNING as FAILED and loads only the pending ones.
 */
package dev.lily.lilsdeferred;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {

    @TempDir
    Path folder;

    @Test
    void startsWithMigratedDatabaseAndAnswersUsage() throws Exception {
        TestServer server = TestServer.start(folder);

        assertTrue(server.output().contains("LilsDeferred ready. Loaded 0 scheduled task(s)."));
        assertTrue(Files.exists(folder.resolve(TestServer.PLUGIN_FOLDER).resolve("messages.yml")));
        assertEquals(List.of(List.of("3")), server.sql("PRAGMA user_version"));

        server.console("deferred");
        server.await("Usage: /deferred <in|player|list|inspect|cancel|retry|reload>");

        server.stop();
        assertTrue(server.output().contains("LilsDeferred has been disabled!"));
    }

    @Test
    void startupFailureIsLoggedAndDisablesThePlugin() throws Exception {
        TestServer first = TestServer.start(folder);
        first.stop();
        // The version is raised while the server is stopped, so the next start meets a schema
        // newer than it supports.
        first.sql("PRAGMA user_version = 4");

        TestServer server = new TestServer(folder);
        server.await("Database schema version 4 is newer than supported version 3.");
        server.await("LilsDeferred has been disabled!");
        // runCommand returning false shows the deferred command is no longer handled once the
        // plugin is disabled.
        assertFalse(server.server.runCommand(server.server.getConsoleSender(), "deferred"));
        server.stop();
    }

    @Test
    void restartFailsInterruptedTasksAndRunsPendingOnes() throws Exception {
        TestServer first = TestServer.start(folder);
        first.console("deferred in 2s say back");
        first.console("deferred in 1h say crashed");
        first.await("Task #2 scheduled");
        first.stop();

        // Task 2 looks as if the server died while running it.
        first.sql("UPDATE deferred_tasks SET status = 'RUNNING', execute_after = 0 WHERE id = 2");

        TestServer second = TestServer.start(folder);
        // One task is recovered and one loaded, so the interrupted task 2 is not put back into the
        // queue.
        assertTrue(second.output().contains("Recovered 1 interrupted deferred task(s)."));
        assertTrue(second.output().contains("Loaded 1 scheduled task(s)."));

        second.await("[Server] back");
        Thread.sleep(1_000L);
        // Task 2 has execute_after 0 and so would be long overdue, yet it never runs because
        // recovery marked it FAILED.
        assertFalse(second.output().contains("[Server] crashed"));
        assertEquals("FAILED", second.sql("SELECT status FROM deferred_tasks WHERE id = 2").get(0).get(0));
        assertTrue(second.sql("SELECT last_error FROM deferred_tasks WHERE id = 2").get(0).get(0)
                .startsWith("Execution was interrupted"));
        second.stop();
    }
}
