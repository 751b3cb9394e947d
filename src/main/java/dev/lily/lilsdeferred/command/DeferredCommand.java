/*
 * Handles the deferred command and its tab completion. The first argument selects a subcommand.
 * Each handler checks a permission, parses its arguments, calls the task service and returns true
 * at once. Service calls return CompletableFutures, and their whenComplete callbacks go through
 * runSync so that replies are sent on the server main thread. Cancel and retry first look the task
 * up, so a missing id and a refused operation give different messages; OperationResult carries
 * this between stages. Reload re-reads config and messages and passes the new attempt settings to
 * the service.
 */
package dev.lily.lilsdeferred.command;

import dev.lily.lilsdeferred.config.ConfigManager;
import dev.lily.lilsdeferred.config.MessageManager;
import dev.lily.lilsdeferred.service.DeferredTaskService;
import dev.lily.lilsdeferred.util.DurationParser;

import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jspecify.annotations.NonNull;

public final class DeferredCommand implements TabExecutor {

    /**
     * Page n maps to offset (n - 1) * PAGE_SIZE; for example, page 3 starts at offset 20 and asks
     * for 10 rows.
     */
    private static final int PAGE_SIZE = 10;

    /**
     * The pattern is day-month-year with a 24-hour clock; formatInstant applies it in the server's
     * default time zone.
     */
    private static final DateTimeFormatter DATE_FORMAT =
            DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");

    private final JavaPlugin plugin;

    private final DeferredTaskService taskService;

    private final ConfigManager configManager;

    private final MessageManager messageManager;

    public DeferredCommand(
            JavaPlugin plugin,
            DeferredTaskService taskService,
            ConfigManager configManager,
            MessageManager messageManager
    ) {
        this.plugin = plugin;
        this.taskService = taskService;
        this.configManager = configManager;
        this.messageManager = messageManager;
    }

    @Override
    public boolean onCommand(
            @NonNull CommandSender sender,
            @NonNull Command command,
            @NonNull String label,
            String[] args
    ) {
        if (args.length == 0) {
            messageManager.send(sender, "usage.root");
            return true;
        }

        // The subcommand is lower-cased with Locale.ROOT, so "LIST" matches "list" whatever the
        // server locale; any unknown word shows the root usage. Every branch returns true, so
        // Bukkit never prints the plugin.yml usage text.
        return switch (args[0].toLowerCase(Locale.ROOT)) {
            case "in" -> handleScheduled(sender, args);
            case "player" -> handlePlayer(sender, args);
            case "list" -> handleList(sender, args);
            case "inspect" -> handleInspect(sender, args);
            case "cancel" -> handleCancel(sender, args);
            case "retry" -> handleRetry(sender, args);
            case "reload" -> handleReload(sender);
            default -> {
                messageManager.send(sender, "usage.root");
                yield true;
            }
        };
    }

    private boolean handleScheduled(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "lilsdeferred.create")) {
            return true;
        }

        // The command needs at least a duration and one payload word: "in 5m say hi" gives args
        // {in, 5m, say, hi}.
        if (args.length < 3) {
            messageManager.send(sender, "usage.in");
            return true;
        }

        final Duration duration;

        try {
            // Only IllegalArgumentException is treated as bad input here; a parse error of any
            // other type would propagate out of onCommand.
            duration = DurationParser.parse(args[1]);
        } catch (IllegalArgumentException exception) {
            messageManager.send(sender, "duration.invalid");
            return true;
        }

        final Instant executeAfter;

        // A very large parsed duration can push the instant past Instant.MAX. plus then throws
        // DateTimeException, or ArithmeticException when the seconds overflow a long; both are
        // reported as an invalid duration.
        try {
            executeAfter = Instant.now().plus(duration);
        } catch (DateTimeException | ArithmeticException exception) {
            messageManager.send(sender, "duration.invalid");
            return true;
        }

        // The payload is every word after the duration, joined with single spaces; {in, 5m, say,
        // hi} gives "say hi".
        String payload = joinArguments(args, 2);

        // The reply uses the executeAfter value of the returned task, not the local value.
        taskService.createScheduled(payload, executeAfter)
                .whenComplete((task, exception) -> runSync(() -> {
                    if (exception != null) {
                        logFailure("creating scheduled task", exception);
                        messageManager.send(sender, "task.create-failed");
                        return;
                    }

                    messageManager.send(
                            sender,
                            "task.created-scheduled",
                            Placeholder.unparsed("id", String.valueOf(task.id())),
                            Placeholder.unparsed("when", formatInstant(task.executeAfter()))
                    );
                }));

        return true;
    }

    private boolean handlePlayer(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "lilsdeferred.create")) {
            return true;
        }

        // The expected form is "player <name> next-login <payload...>"; the keyword is matched
        // case-insensitively, and at least one payload word is required.
        if (args.length < 4 || !args[2].equalsIgnoreCase("next-login")) {
            messageManager.send(sender, "usage.player");
            return true;
        }

        String requestedName = args[1];
        // Only names the server already has cached are accepted; a name it has never seen returns
        // null and is reported as not found.
        OfflinePlayer target = Bukkit.getOfflinePlayerIfCached(requestedName);

        if (target == null) {
            messageManager.send(
                    sender,
                    "player.not-found",
                    Placeholder.unparsed("player", requestedName)
            );
            return true;
        }

        // The cached profile may have no name, so the typed name is used for storage and for the
        // reply.
        String targetName = target.getName() == null ? requestedName : target.getName();
        String payload = joinArguments(args, 3);

        taskService.createNextLogin(target.getUniqueId(), targetName, payload)
                .whenComplete((task, exception) -> runSync(() -> {
                    if (exception != null) {
                        logFailure("creating next-login task", exception);
                        messageManager.send(sender, "task.create-failed");
                        return;
                    }

                    messageManager.send(
                            sender,
                            "task.created-login",
                            Placeholder.unparsed("id", String.valueOf(task.id())),
                            Placeholder.unparsed("player", targetName)
                    );
                }));

        return true;
    }

    private boolean handleList(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "lilsdeferred.list")) {
            return true;
        }

        // The page defaults to 1. Non-numeric input and values below 1 share one usage reply,
        // which is why a page below 1 throws NumberFormatException by hand.
        int page = 1;
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);

                if (page < 1) {
                    throw new NumberFormatException();
                }
            } catch (NumberFormatException exception) {
                messageManager.send(sender, "usage.list");
                return true;
            }
        }

        // The lambda below needs an effectively final copy of page.
        int finalPage = page;
        int offset = (finalPage - 1) * PAGE_SIZE;

        taskService.list(PAGE_SIZE, offset)
                .whenComplete((tasks, exception) -> runSync(() -> {
                    if (exception != null) {
                        logFailure("listing deferred tasks", exception);
                        messageManager.send(sender, "task.operation-failed");
                        return;
                    }

                    messageManager.sendTaskList(sender, tasks, finalPage);
                }));

        return true;
    }

    private boolean handleInspect(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "lilsdeferred.manage")) {
            return true;
        }

        // A null id means parseTaskId has already sent the user the reason.
        Long id = parseTaskId(sender, args, "usage.inspect");
        if (id == null) {
            return true;
        }

        taskService.findById(id)
                .whenComplete((optional, exception) -> runSync(() -> {
                    if (exception != null) {
                        logFailure("inspecting task #" + id, exception);
                        messageManager.send(sender, "task.operation-failed");
                        return;
                    }

                    if (optional.isEmpty()) {
                        sendNotFound(sender, id);
                        return;
                    }

                    messageManager.sendTaskDetails(sender, optional.get());
                }));

        return true;
    }

    private boolean handleCancel(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "lilsdeferred.manage")) {
            return true;
        }

        Long id = parseTaskId(sender, args, "usage.cancel");
        if (id == null) {
            return true;
        }

        // A missing task short-circuits with OperationResult(false, false) and no cancel call;
        // otherwise exists is true and success is the value returned by the service.
        taskService.findById(id)
                .thenCompose(optional -> {
                    if (optional.isEmpty()) {
                        return CompletableFuture.completedFuture(
                                new OperationResult(false, false)
                        );
                    }

                    return taskService.cancel(id)
                            .thenApply(success -> new OperationResult(true, success));
                })
                .whenComplete((result, exception) -> runSync(() -> {
                    // An exception from either the lookup or the cancel stage ends up here.
                    if (exception != null) {
                        logFailure("cancelling task #" + id, exception);
                        messageManager.send(sender, "task.operation-failed");
                        return;
                    }

                    if (!result.exists()) {
                        sendNotFound(sender, id);
                        return;
                    }

                    if (!result.success()) {
                        messageManager.send(
                                sender,
                                "task.cannot-cancel",
                                Placeholder.unparsed("id", String.valueOf(id))
                        );
                        return;
                    }

                    messageManager.send(
                            sender,
                            "task.cancelled",
                            Placeholder.unparsed("id", String.valueOf(id))
                    );
                }));

        return true;
    }

    private boolean handleRetry(CommandSender sender, String[] args) {
        if (!hasPermission(sender, "lilsdeferred.manage")) {
            return true;
        }

        Long id = parseTaskId(sender, args, "usage.retry");
        if (id == null) {
            return true;
        }

        // Follows the same lookup-then-act sequence as cancel, using the retry messages.
        taskService.findById(id)
                .thenCompose(optional -> {
                    if (optional.isEmpty()) {
                        return CompletableFuture.completedFuture(
                                new OperationResult(false, false)
                        );
                    }

                    return taskService.retry(id)
                            .thenApply(success -> new OperationResult(true, success));
                })
                .whenComplete((result, exception) -> runSync(() -> {
                    if (exception != null) {
                        logFailure("retrying task #" + id, exception);
                        messageManager.send(sender, "task.operation-failed");
                        return;
                    }

                    if (!result.exists()) {
                        sendNotFound(sender, id);
                        return;
                    }

                    if (!result.success()) {
                        messageManager.send(
                                sender,
                                "task.cannot-retry",
                                Placeholder.unparsed("id", String.valueOf(id))
                        );
                        return;
                    }

                    messageManager.send(
                            sender,
                            "task.retried",
                            Placeholder.unparsed("id", String.valueOf(id))
                    );
                }));

        return true;
    }

    private boolean handleReload(CommandSender sender) {
        if (!hasPermission(sender, "lilsdeferred.reload")) {
            return true;
        }

        // Config is reloaded before updateSettings, so the service receives the new values. Only
        // max attempts and retry delay are passed on here; the other settings read in
        // LilsDeferred.onEnable are not reapplied.
        configManager.reload();
        messageManager.reload();
        taskService.updateSettings(configManager.getMaxAttempts(), configManager.getRetryDelaySeconds());

        messageManager.send(sender, "reload.success");
        return true;
    }

    /**
     * On refusal this sends the no-permission message itself, so callers only need to return true.
     */
    private boolean hasPermission(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) {
            return true;
        }

        messageManager.send(sender, "no-permission");
        return false;
    }

    /**
     * Returns null after replying: the given usage message when no id is given, and
     * task.invalid-id for non-numeric, zero or negative input. For example, "42" gives 42, while
     * "0", "-3" and "abc" are all rejected.
     */
    private Long parseTaskId(CommandSender sender, String[] args, String usagePath) {
        if (args.length < 2) {
            messageManager.send(sender, usagePath);
            return null;
        }

        try {
            long id = Long.parseLong(args[1]);

            if (id <= 0) {
                throw new NumberFormatException();
            }

            return id;
        } catch (NumberFormatException exception) {
            messageManager.send(sender, "task.invalid-id");
            return null;
        }
    }

    private void sendNotFound(CommandSender sender, long id) {
        messageManager.send(
                sender,
                "task.not-found",
                Placeholder.unparsed("id", String.valueOf(id))
        );
    }

    /**
     * start must not exceed args.length; the length checks in the handlers ensure that at least
     * one word is left.
     */
    private String joinArguments(String[] args, int start) {
        return String.join(" ", Arrays.copyOfRange(args, start, args.length));
    }

    private String formatInstant(Instant instant) {
        return DATE_FORMAT.format(instant.atZone(ZoneId.systemDefault()));
    }

    /**
     * Runs the callback inline when already on the main thread, for example when the future
     * completed before whenComplete was attached; otherwise it schedules the callback for a later
     * tick.
     */
    private void runSync(Runnable runnable) {
        if (Bukkit.isPrimaryThread()) {
            runnable.run();
            return;
        }

        Bukkit.getScheduler().runTask(plugin, runnable);
    }

    /**
     * Unwraps only CompletionException layers and falls back to the class name when the message is
     * null, so the log line is never "Error while ...: null".
     */
    private void logFailure(String operation, Throwable throwable) {
        Throwable cause = throwable;
        while (cause instanceof CompletionException && cause.getCause() != null) {
            cause = cause.getCause();
        }

        plugin.getLogger().severe("Error while " + operation + ": "
                + (cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage()));
    }

    @Override
    public List<String> onTabComplete(
            @NonNull CommandSender sender,
            @NonNull Command command,
            @NonNull String alias,
            String[] args
    ) {
        // The first argument only offers the subcommands this sender has permission to run.
        if (args.length == 1) {
            List<String> options = new ArrayList<>();

            if (sender.hasPermission("lilsdeferred.create")) {
                options.add("in");
                options.add("player");
            }

            if (sender.hasPermission("lilsdeferred.list")) {
                options.add("list");
            }

            if (sender.hasPermission("lilsdeferred.manage")) {
                options.add("inspect");
                options.add("cancel");
                options.add("retry");
            }

            if (sender.hasPermission("lilsdeferred.reload")) {
                options.add("reload");
            }

            return filter(options, args[0]);
        }

        // Only online players are suggested, although handlePlayer also accepts cached offline
        // names.
        if (args.length == 2 && args[0].equalsIgnoreCase("player")) {
            return filter(
                    Bukkit.getOnlinePlayers().stream()
                            .map(Player::getName)
                            .toList(),
                    args[1]
            );
        }

        if (args.length == 3 && args[0].equalsIgnoreCase("player")) {
            return filter(List.of("next-login"), args[2]);
        }

        // The sample durations are suggestions only; any input DurationParser accepts is valid.
        if (args.length == 2 && args[0].equalsIgnoreCase("in")) {
            return filter(List.of("30s", "5m", "1h", "1d"), args[1]);
        }

        return List.of();
    }

    /**
     * Matching is a case-insensitive prefix test; empty input keeps all options.
     */
    private List<String> filter(List<String> options, String input) {
        String prefix = input.toLowerCase(Locale.ROOT);

        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(prefix))
                .toList();
    }

    /**
     * exists is false when no task has the id; success is meaningful only when exists is true.
     */
    private record OperationResult(boolean exists, boolean success) {
    }
}
