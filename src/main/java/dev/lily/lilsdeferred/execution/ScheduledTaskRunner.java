package dev.lily.lilsdeferred.execution;

import dev.lily.lilsdeferred.model.DeferredTask;
import dev.lily.lilsdeferred.queue.ScheduledTaskQueue;
import dev.lily.lilsdeferred.service.DeferredTaskService;

import java.time.Instant;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Checks the queue on a timer and starts the tasks that are due. A check starts at most
 * maxTasksPerCheck tasks, so a large backlog is spread over several checks instead of one tick.
 */
public final class ScheduledTaskRunner {

    private final JavaPlugin plugin;

    private final ScheduledTaskQueue scheduledTaskQueue;

    private final DeferredTaskService taskService;

    private final int checkIntervalTicks;

    private final int maxTasksPerCheck;

    private BukkitTask timer;

    public ScheduledTaskRunner(
            JavaPlugin plugin,
            ScheduledTaskQueue scheduledTaskQueue,
            DeferredTaskService taskService,
            int checkIntervalTicks,
            int maxTasksPerCheck
    ) {
        this.plugin = plugin;
        this.scheduledTaskQueue = scheduledTaskQueue;
        this.taskService = taskService;
        this.checkIntervalTicks = checkIntervalTicks;
        this.maxTasksPerCheck = maxTasksPerCheck;
    }

    public void start() {
        // The interval is both the first delay and the period, so the first check waits one full
        // interval.
        timer = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::check, checkIntervalTicks, checkIntervalTicks);
    }

    public void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void check() {
        // pollDue removes the tasks from the queue, so no later check hands the same entry out
        // again. With max 1 and two tasks due at once, the second waits one interval.
        for (DeferredTask task : scheduledTaskQueue.pollDue(Instant.now(), maxTasksPerCheck)) {
            taskService.execute(task).exceptionally(exception -> {
                plugin.getLogger().severe("Could not run deferred task #" + task.id() + ": "
                        + exception.getMessage());

                // The task already left the queue. A database error may have struck before the
                // task was claimed, so a row that is still PENDING goes back rather than waiting
                // for a restart.
                taskService.restoreIfPendingScheduled(task.id());
                // The future from exceptionally is not kept, so this value is never read. It only
                // has to fit the type.
                return false;
            });
        }
    }
}
