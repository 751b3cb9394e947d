package dev.lily.lilsdeferred.execution;

import dev.lily.lilsdeferred.model.DeferredTask;

import java.util.concurrent.CompletableFuture;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs a task's action. COMMAND is the only action: its payload is dispatched as the console.
 */
public final class TaskExecutor {

    private final JavaPlugin plugin;

    public TaskExecutor(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Callers are often on the database thread, but commands may only be dispatched on the main
     * thread, so the run is handed there and the future completes once it is done.
     */
    public CompletableFuture<TaskExecutionResult> execute(DeferredTask task) {
        CompletableFuture<TaskExecutionResult> future = new CompletableFuture<>();

        // runTask runs the dispatch on the next main-thread tick. Completing the future there
        // resumes callers on the main thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> future.complete(dispatch(task)));

        return future;
    }

    private TaskExecutionResult dispatch(DeferredTask task) {
        // A throwing command with no message still records its class name, so a failed run always
        // carries an error.
        try {
            // dispatchCommand returns false when no command of that name exists.
            if (Bukkit.dispatchCommand(Bukkit.getConsoleSender(), task.payload())) {
                return new TaskExecutionResult(true, null);
            }

            // An unknown command is returned as a failed result, not as an exceptional future, so
            // it counts as a run that failed.
            return new TaskExecutionResult(false, "Unknown command: " + task.payload());
        } catch (RuntimeException exception) {
            // A command that throws is a failed run, not a crash of the runner.
            return new TaskExecutionResult(false, exception.getMessage() == null
                    ? exception.getClass().getSimpleName()
                    : exception.getMessage());
        }
    }
}
