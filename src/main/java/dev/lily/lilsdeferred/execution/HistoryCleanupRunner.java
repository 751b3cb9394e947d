package dev.lily.lilsdeferred.execution;

import dev.lily.lilsdeferred.config.ConfigManager;
import dev.lily.lilsdeferred.database.TaskRepository;

import java.time.Duration;
import java.time.Instant;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Deletes finished history on a timer: once a second after start, so rows that expired while the
 * server was down go at once, then every hour. The delete itself runs on the database thread.
 */
public final class HistoryCleanupRunner {

    /**
     * 20 ticks is one second at the server's 20 ticks per second.
     */
    private static final long FIRST_RUN_DELAY_TICKS = 20L;

    /**
     * 20 × 60 × 60 = 72,000 ticks, which is one hour.
     */
    private static final long PERIOD_TICKS = 20L * 60L * 60L;

    private final JavaPlugin plugin;

    private final TaskRepository taskRepository;

    private final ConfigManager configManager;

    private BukkitTask timer;

    public HistoryCleanupRunner(JavaPlugin plugin, TaskRepository taskRepository, ConfigManager configManager) {
        this.plugin = plugin;
        this.taskRepository = taskRepository;
        this.configManager = configManager;
    }

    public void start() {
        // The timer runs on the main thread. Only the cutoff is computed there.
        timer = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::cleanup, FIRST_RUN_DELAY_TICKS, PERIOD_TICKS);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void cleanup() {
        // The retention is read at every run, so a reload applies from the next run on.
        Instant cutoff = Instant.now().minus(Duration.ofDays(configManager.getRetentionDays()));

        // With a 30-day retention, a run at noon deletes finished rows completed before noon 30
        // days earlier. A failed delete is logged, and the next hourly run tries again.
        taskRepository.deleteExpiredHistory(cutoff).whenComplete((deleted, exception) -> {
            if (exception != null) {
                plugin.getLogger().warning("Could not clean up task history: " + exception.getMessage());
            } else if (deleted > 0) {
                plugin.getLogger().info("Removed " + deleted + " finished task(s) from history.");
            }
        });
    }
}
