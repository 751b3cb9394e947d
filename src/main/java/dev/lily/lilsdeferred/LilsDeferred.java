/*
 * Acts as the plugin entry point: onEnable builds the config, message, database, repository,
 * queue, service, command and runner objects, then starts an asynchronous startup chain. The chain
 * starts the database, migrates the schema, marks interrupted running tasks as failed and loads
 * the pending scheduled tasks into the queue. After that it returns to the server main thread to
 * start the runners, register the join listener and bind the command. A failure at any stage logs
 * the deepest cause and disables the plugin. onDisable stops the runners, clears the queue and
 * closes the database.
 */
package dev.lily.lilsdeferred;

import dev.lily.lilsdeferred.command.DeferredCommand;
import dev.lily.lilsdeferred.config.ConfigManager;
import dev.lily.lilsdeferred.config.MessageManager;
import dev.lily.lilsdeferred.database.DatabaseManager;
import dev.lily.lilsdeferred.database.SchemaMigrator;
import dev.lily.lilsdeferred.database.TaskRepository;
import dev.lily.lilsdeferred.execution.HistoryCleanupRunner;
import dev.lily.lilsdeferred.execution.ScheduledTaskRunner;
import dev.lily.lilsdeferred.execution.TaskExecutor;
import dev.lily.lilsdeferred.listener.PlayerJoinListener;
import dev.lily.lilsdeferred.queue.ScheduledTaskQueue;
import dev.lily.lilsdeferred.service.DeferredTaskService;

import java.nio.file.Path;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class LilsDeferred extends JavaPlugin {

    private DatabaseManager databaseManager;

    private SchemaMigrator schemaMigrator;

    private TaskRepository taskRepository;

    private ScheduledTaskQueue scheduledTaskQueue;

    private DeferredTaskService taskService;

    private ScheduledTaskRunner scheduledTaskRunner;

    private DeferredCommand deferredCommand;

    private HistoryCleanupRunner historyCleanupRunner;

    @Override
    public void onEnable() {
        ConfigManager configManager = new ConfigManager(this);
        MessageManager messageManager = new MessageManager(this);

        // The configured file name is resolved against the plugin data folder; by Path.resolve, an
        // absolute configured path replaces the folder.
        Path databasePath = getDataFolder().toPath().resolve(configManager.getDatabaseFile());
        this.databaseManager = new DatabaseManager(this, databasePath, configManager.getBusyTimeoutMillis());
        this.schemaMigrator = new SchemaMigrator(databaseManager);
        this.taskRepository = new TaskRepository(databaseManager);
        this.historyCleanupRunner = new HistoryCleanupRunner(this, taskRepository, configManager);
        this.scheduledTaskQueue = new ScheduledTaskQueue();

        TaskExecutor taskExecutor = new TaskExecutor(this);
        this.taskService = new DeferredTaskService(
                taskRepository,
                scheduledTaskQueue,
                taskExecutor,
                configManager.getMaxAttempts(),
                configManager.getRetryDelaySeconds()
        );

        this.deferredCommand = new DeferredCommand(this, taskService, configManager, messageManager);
        this.scheduledTaskRunner = new ScheduledTaskRunner(
                this,
                scheduledTaskQueue,
                taskService,
                configManager.getCheckIntervalTicks(),
                configManager.getMaxTasksPerCheck()
        );

        // Each stage waits for the previous one: queries must not run before the schema is
        // migrated, and recovery runs before loading so recovered tasks are not loaded as pending.
        // onEnable returns before this chain finishes, so the command stays unbound until the
        // chain reaches its last stage.
        databaseManager.start()
                .thenCompose(ignored -> schemaMigrator.migrate())
                .thenCompose(ignored -> taskRepository.recoverInterruptedRunning())
                .thenCompose(recovered -> {
                    // Recovery only reports a count here; nothing is logged when it is zero.
                    if (recovered > 0) {
                        getLogger().warning("Recovered " + recovered + " interrupted deferred task(s). " +
                                "They were marked FAILED for manual review.");
                    }

                    return taskRepository.loadPendingScheduled();
                })
                .thenAccept(tasks -> {
                    scheduledTaskQueue.load(tasks);

                    // The future may complete on a non-main thread, so scheduler, listener and
                    // command setup is moved onto the main thread with runTask.
                    getServer().getScheduler().runTask(this, () -> {
                        scheduledTaskRunner.start();
                        historyCleanupRunner.start();

                        getServer().getPluginManager().registerEvents(
                                new PlayerJoinListener(this, taskService),
                                this
                        );

                        // getCommand returns null when the command is not declared in plugin.yml,
                        // and the plugin cannot work without it, so it disables itself.
                        PluginCommand command = getCommand("deferred");
                        if (command == null) {
                            getLogger().severe("Command 'deferred' is missing from plugin.yml.");
                            getServer().getPluginManager().disablePlugin(this);
                            return;
                        }

                        command.setExecutor(deferredCommand);
                        command.setTabCompleter(deferredCommand);

                        getLogger().info("LilsDeferred ready. Loaded "
                                + tasks.size() + " scheduled task(s).");
                    });
                })
                .exceptionally(exception -> {
                    getLogger().severe("Could not initialise LilsDeferred.");

                    // Failures arrive wrapped by CompletableFuture, so the loop walks to the
                    // innermost cause to log its message rather than the wrapper's.
                    Throwable cause = exception;
                    while (cause.getCause() != null) {
                        cause = cause.getCause();
                    }

                    getLogger().severe(cause.getMessage());

                    // Disabling is scheduled on the main thread because this handler may run on
                    // whichever thread failed.
                    getServer().getScheduler().runTask(this, () ->
                            getServer().getPluginManager().disablePlugin(this));

                    return null;
                });

        // Logged synchronously, so this line appears before the asynchronous "ready" message or
        // any initialisation error.
        getLogger().info("LilsDeferred has been enabled!");
    }

    @Override
    public void onDisable() {
        // Each field is null-checked because a constructor in onEnable may have thrown before
        // later fields were assigned. The runners are stopped first and the database is closed
        // last.
        if (historyCleanupRunner != null) {
            historyCleanupRunner.stop();
        }

        if (scheduledTaskRunner != null) {
            scheduledTaskRunner.stop();
        }

        if (scheduledTaskQueue != null) {
            scheduledTaskQueue.clear();
        }

        if (databaseManager != null) {
            databaseManager.close();
        }

        getLogger().info("LilsDeferred has been disabled!");
    }
}
