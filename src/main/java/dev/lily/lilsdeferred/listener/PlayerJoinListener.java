package dev.lily.lilsdeferred.listener;

import dev.lily.lilsdeferred.model.DeferredTask;
import dev.lily.lilsdeferred.service.DeferredTaskService;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Runs a player's pending next-login tasks when that player joins.
 */
public final class PlayerJoinListener implements Listener {

    private final JavaPlugin plugin;

    private final DeferredTaskService taskService;

    public PlayerJoinListener(JavaPlugin plugin, DeferredTaskService taskService) {
        this.plugin = plugin;
        this.taskService = taskService;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Read now, on the main thread, because the error handler may run later on another thread.
        String playerName = event.getPlayer().getName();

        // Looked up by UUID, so a player whose name has changed still gets their tasks.
        taskService.findPendingForPlayer(event.getPlayer().getUniqueId())
                .thenCompose(this::executeInOrder)
                .exceptionally(exception -> {
                    plugin.getLogger().severe("Could not load next-login tasks for " + playerName
                            + ": " + exception.getMessage());
                    // The failure is logged and swallowed. The join itself is never affected.
                    return null;
                });
    }

    /**
     * Each task starts only after the one before it has finished, so commands run in the order
     * they were created. A failure is logged and the next task still runs.
     */
    private CompletableFuture<Void> executeInOrder(List<DeferredTask> tasks) {
        // The chain starts completed, so the first task starts at once. An empty list leaves it
        // completed and runs nothing.
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);

        for (DeferredTask task : tasks) {
            // thenCompose waits for the previous task's future, so at most one of this player's
            // tasks is in flight.
            chain = chain.thenCompose(ignored -> taskService.execute(task)
                    .handle((executed, exception) -> {
                        if (exception != null) {
                            plugin.getLogger().severe("Could not run next-login task #" + task.id()
                                    + ": " + exception.getMessage());
                        }

                        // handle turns a failure into a normal null, so the next link in the chain
                        // still runs.
                        return null;
                    }));
        }

        return chain;
    }
}
