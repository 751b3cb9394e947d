package dev.lily.lilsdeferred.service;

import dev.lily.lilsdeferred.action.ActionType;
import dev.lily.lilsdeferred.database.TaskRepository;
import dev.lily.lilsdeferred.execution.TaskExecutionResult;
import dev.lily.lilsdeferred.execution.TaskExecutor;
import dev.lily.lilsdeferred.model.DeferredTask;
import dev.lily.lilsdeferred.model.NewDeferredTask;
import dev.lily.lilsdeferred.model.TaskStatus;
import dev.lily.lilsdeferred.model.TriggerType;
import dev.lily.lilsdeferred.queue.ScheduledTaskQueue;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/// Coordinates task persistence, queue scheduling and execution.
public final class DeferredTaskService {
    private final TaskRepository taskRepository;
    private final ScheduledTaskQueue scheduledTaskQueue;
    private final TaskExecutor taskExecutor;

    /**
     * Volatile because updateSettings may run on another thread while retry decisions read these
     * values; each field is read on its own, so a reader can see one new value and one old.
     */
    private volatile int maxAttempts;
    private volatile long retryDelaySeconds;

    /// Creates a new deferred task service.
    ///
    /// @param taskRepository repository used for persistence
    /// @param scheduledTaskQueue in-memory scheduled task queue
    /// @param taskExecutor task executor
    /// @param maxAttempts maximum attempts for scheduled tasks
    /// @param retryDelaySeconds delay before retrying failed scheduled tasks
    public DeferredTaskService(
            TaskRepository taskRepository,
            ScheduledTaskQueue scheduledTaskQueue,
            TaskExecutor taskExecutor,
            int maxAttempts,
            long retryDelaySeconds
    ) {
        this.taskRepository = taskRepository;
        this.scheduledTaskQueue = scheduledTaskQueue;
        this.taskExecutor = taskExecutor;
        // Clamped so at least one attempt is always allowed and a negative delay never schedules a
        // retry in the past; 0 attempts becomes 1, -5 seconds becomes 0.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.retryDelaySeconds = Math.max(0L, retryDelaySeconds);
    }

    /// Updates retry settings.
    ///
    /// @param maxAttempts maximum attempts for scheduled tasks
    /// @param retryDelaySeconds delay before retrying failed scheduled tasks
    public void updateSettings(int maxAttempts, long retryDelaySeconds) {
        // Same clamping as the constructor, so an invalid setting never disables execution or
        // yields a negative delay.
        this.maxAttempts = Math.max(1, maxAttempts);
        this.retryDelaySeconds = Math.max(0L, retryDelaySeconds);
    }

    /// Creates a scheduled command task.
    ///
    /// @param command command text; a leading slash is removed
    /// @param executeAfter first allowed execution time
    /// @return created task
    public CompletableFuture<DeferredTask> createScheduled(String command, Instant executeAfter) {
        if (executeAfter == null) {
            return failedFuture("Scheduled tasks require an execution time.");
        }

        final String normalisedCommand;
        try {
            normalisedCommand = normaliseCommand(command);
        } catch (IllegalArgumentException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        NewDeferredTask newTask = new NewDeferredTask(
                TriggerType.SCHEDULED,
                null,
                null,
                ActionType.COMMAND,
                normalisedCommand,
                executeAfter,
                Instant.now()
        );

        // The queue only receives the task after the insert succeeds, so the in-memory queue never
        // holds a task without a persisted row and ID.
        return taskRepository.insert(newTask)
                .thenApply(task -> {
                    scheduledTaskQueue.add(task);
                    return task;
                });
    }

    /// Creates a command task which executes when the target player next logs in.
    ///
    /// @param targetUuid target player UUID
    /// @param targetName target player name
    /// @param command command text; a leading slash is removed
    /// @return created task
    public CompletableFuture<DeferredTask> createNextLogin(UUID targetUuid, String targetName, String command) {
        if (targetUuid == null) {
            return failedFuture("Next-login tasks require a target player.");
        }

        final String normalisedCommand;
        try {
            normalisedCommand = normaliseCommand(command);
        } catch (IllegalArgumentException exception) {
            return CompletableFuture.failedFuture(exception);
        }

        NewDeferredTask newTask = new NewDeferredTask(
                TriggerType.NEXT_LOGIN,
                targetUuid,
                targetName,
                ActionType.COMMAND,
                normalisedCommand,
                null,
                Instant.now()
        );

        // Next-login tasks are not queued; they stay only in the repository until the target
        // player's login picks them up.
        return taskRepository.insert(newTask);
    }

    /// Executes a task immediately.
    ///
    /// @param task task to execute
    /// @return `true` if this call claimed the task and it completed successfully
    public CompletableFuture<Boolean> execute(DeferredTask task) {
        // A stale or non-pending snapshot is rejected before touching the repository, so
        // completed, failed or cancelled tasks are not run again.
        if (task == null || task.status() != TaskStatus.PENDING) {
            return CompletableFuture.completedFuture(false);
        }

        Instant startedAt = Instant.now();

        // markRunning acts as the claim: only the caller for which it returns true executes the
        // task, so concurrent callers for one task run it once.
        return taskRepository.markRunning(task.id(), startedAt)
                .thenCompose(markedRunning -> {
                    if (!markedRunning) {
                        return CompletableFuture.completedFuture(false);
                    }

                    return taskExecutor.execute(task)
                            .thenCompose(result -> handleExecutionResult(task, result));
                });
    }

    /// Cancels a task.
    ///
    /// @param taskId task ID
    /// @return whether the task was cancelled
    public CompletableFuture<Boolean> cancel(long taskId) {
        return taskRepository.cancel(taskId, Instant.now())
                .thenApply(cancelled -> {
                    if (cancelled) {
                        // The queue entry is removed only when the repository confirmed the
                        // cancel, so a task that was already running or finished keeps its queue
                        // state.
                        scheduledTaskQueue.remove(taskId);
                    }

                    return cancelled;
                });
    }

    /// Resets a failed task so it runs again; scheduled tasks become due immediately.
    ///
    /// @param taskId task ID
    /// @return whether a failed task was reset to pending
    public CompletableFuture<Boolean> retry(long taskId) {
        return taskRepository.findById(taskId)
                .thenCompose(optionalTask -> {
                    if (optionalTask.isEmpty()) {
                        return CompletableFuture.completedFuture(false);
                    }

                    DeferredTask task = optionalTask.get();
                    if (task.status() != TaskStatus.FAILED) {
                        return CompletableFuture.completedFuture(false);
                    }

                    // Scheduled tasks become due now; next-login tasks get no execution time since
                    // their trigger is a login.
                    Instant executeAfter = task.triggerType() == TriggerType.SCHEDULED
                            ? Instant.now()
                            : null;

                    return taskRepository.retry(task.id(), executeAfter)
                            .thenCompose(retried -> {
                                if (!retried) {
                                    return CompletableFuture.completedFuture(false);
                                }

                                if (task.triggerType() != TriggerType.SCHEDULED) {
                                    return CompletableFuture.completedFuture(true);
                                }

                                // The row is reloaded after the retry so the queue receives the
                                // updated status and execution time rather than the stale FAILED
                                // snapshot.
                                return taskRepository.findById(task.id())
                                        .thenApply(reloaded -> {
                                            reloaded.ifPresent(scheduledTaskQueue::add);
                                            // Returns false if the row disappeared between the
                                            // retry and the reload, even though the reset itself
                                            // succeeded.
                                            return reloaded.isPresent();
                                        });
                            });
                });
    }

    /// Restores a pending scheduled task into the memory queue.
    ///
    /// @param taskId task ID
    /// @return future completion
    public CompletableFuture<Void> restoreIfPendingScheduled(long taskId) {
        return taskRepository.findById(taskId)
                .thenAccept(optionalTask -> optionalTask
                        .filter(task -> task.status() == TaskStatus.PENDING)
                        .filter(task -> task.triggerType() == TriggerType.SCHEDULED)
                        .ifPresent(scheduledTaskQueue::add));
    }

    /// Finds a task by ID.
    ///
    /// @param taskId task ID
    /// @return task future
    public CompletableFuture<Optional<DeferredTask>> findById(long taskId) {
        return taskRepository.findById(taskId);
    }

    /// Lists tasks with paging.
    ///
    /// @param limit maximum rows
    /// @param offset rows to skip
    /// @return tasks
    public CompletableFuture<List<DeferredTask>> list(int limit, int offset) {
        return taskRepository.list(Math.max(1, limit), Math.max(0, offset));
    }

    /// Returns pending tasks for one player.
    ///
    /// @param playerId player UUID
    /// @return pending tasks
    public CompletableFuture<List<DeferredTask>> findPendingForPlayer(UUID playerId) {
        return taskRepository.findPendingForPlayer(playerId);
    }

    private CompletableFuture<Boolean> handleExecutionResult(DeferredTask task, TaskExecutionResult result) {
        if (result.successful()) {
            return taskRepository.markCompleted(task.id(), Instant.now());
        }

        String error = result.error() == null ? "Unknown execution failure." : result.error();
        // Counts the attempt that just failed; the task snapshot still holds the count from before
        // this run. With maxAttempts 3, a task that had 2 attempts reaches 3 and is not retried.
        final int attemptsAfterExecution = task.attempts() + 1;

        // The task is marked failed first; an automatic retry then resets it, so a retry that
        // cannot be scheduled leaves it FAILED rather than stuck RUNNING.
        return taskRepository.markFailed(task.id(), error)
                .thenCompose(markedFailed -> {
                    if (!markedFailed) {
                        return CompletableFuture.completedFuture(false);
                    }

                    if (!shouldAutomaticallyRetry(task, attemptsAfterExecution)) {
                        return CompletableFuture.completedFuture(false);
                    }

                    return scheduleAutomaticRetry(task)
                            .thenApply(ignored -> false);
                });
    }

    private boolean shouldAutomaticallyRetry(DeferredTask task, int attempts) {
        // Only scheduled tasks retry automatically; next-login tasks stay failed until retried by
        // hand.
        return task.triggerType() == TriggerType.SCHEDULED && attempts < maxAttempts;
    }

    private CompletableFuture<Void> scheduleAutomaticRetry(DeferredTask task) {
        // With a 30 second delay, a failure at 12:00:00 becomes due again at 12:00:30.
        Instant retryAt = Instant.now().plusSeconds(retryDelaySeconds);

        return taskRepository.retry(task.id(), retryAt)
                .thenCompose(retried -> {
                    if (!retried) {
                        return CompletableFuture.completedFuture(null);
                    }

                    return taskRepository.findById(task.id())
                            .thenAccept(optionalTask -> optionalTask.ifPresent(scheduledTaskQueue::add));
                });
    }

    private String normaliseCommand(String command) {
        if (command == null) {
            throw new IllegalArgumentException("Command cannot be null.");
        }

        String normalised = command.trim();
        if (normalised.startsWith("/")) {
            // Trimmed again so "/ say hi" becomes "say hi"; only one leading slash is removed, so
            // "//x" becomes "/x".
            normalised = normalised.substring(1).trim();
        }

        // Checked after slash removal so "/" alone or "/   " is rejected as empty.
        if (normalised.isBlank()) {
            throw new IllegalArgumentException("Command cannot be empty.");
        }

        return normalised;
    }

    private <T> CompletableFuture<T> failedFuture(String message) {
        return CompletableFuture.failedFuture(new IllegalArgumentException(message));
    }
}
