// Stand-in for a Paper server, not the real one: it loads one plug-in and does the host's part of
// what LilsDeferred uses (commands, a main thread, joins and quits), nothing more.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Everything it prints, log lines and messages alike, goes to one stream. The public methods may
 * be called from any thread; the work itself runs on the main thread.
 */
public final class StandInServer implements Server, PluginManager {

    private final Path folder;

    private final PrintStream out;

    private final Logger logger = Logger.getAnonymousLogger();

    private final StandInScheduler scheduler;

    private final CommandSender console = new ConsoleSender();

    /**
     * Keyed by lower-case name: every player who has joined, and those online now.
     */
    private final Map<String, StandInPlayer> knownPlayers = new LinkedHashMap<>();

    private final Map<String, StandInPlayer> onlinePlayers = new LinkedHashMap<>();

    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    private final List<Map.Entry<Listener, Method>> eventHandlers = new ArrayList<>();

    private JavaPlugin plugin;

    public StandInServer(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;

        logger.setUseParentHandlers(false);
        logger.addHandler(new PrintHandler());
        this.scheduler = new StandInScheduler(logger);
        Bukkit.setServer(this);
    }

    /**
     * Starts the main thread, then loads the plug-in named by plugin.yml on the class path and
     * enables it there.
     */
    public void start() {
        scheduler.start();
        onMainThread(() -> {
            loadPlugin();
            return null;
        });
    }

    /**
     * Disables the plug-in, then stops the main thread.
     */
    public void stop() throws InterruptedException {
        onMainThread(() -> {
            disablePlugin(plugin);
            return null;
        });
        scheduler.stop();
    }

    /**
     * Runs a command line as the sender, a leading slash removed; false when no such command exists.
     */
    public boolean runCommand(CommandSender sender, String line) {
        String commandLine = line.startsWith("/") ? line.substring(1) : line;
        return onMainThread(() -> dispatchCommand(sender, commandLine));
    }

    /**
     * What the plug-in offers for the last word of a partly typed command line.
     */
    public List<String> complete(CommandSender sender, String line) {
        // The last word may be empty: "deferred " asks for every first argument.
        String[] words = line.split(" ", -1);

        return onMainThread(() -> {
            PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));

            if (command == null || words.length < 2) {
                return List.of();
            }

            return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
        });
    }

    /**
     * A joining player gets the offline-mode UUID of the name and no permissions.
     */
    public Player join(String name) {
        return onMainThread(() -> {
            StandInPlayer player = knownPlayers.computeIfAbsent(name.toLowerCase(Locale.ROOT), key ->
                    new StandInPlayer(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name)
                            .getBytes(StandardCharsets.UTF_8)), out));
            onlinePlayers.put(name.toLowerCase(Locale.ROOT), player);
            out.println(player.getName() + " joined the game");
            callEvent(new PlayerJoinEvent(player));
            return player;
        });
    }

    public void quit(String name) {
        onMainThread(() -> {
            StandInPlayer player = onlinePlayers.remove(name.toLowerCase(Locale.ROOT));

            if (player != null) {
                out.println(player.getName() + " left the game");
            }

            return null;
        });
    }

    /**
     * Null when no player of that name is online.
     */
    public Player getOnlinePlayer(String name) {
        return onMainThread(() -> onlinePlayers.get(name.toLowerCase(Locale.ROOT)));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    /**
     * Besides the plug-in's commands the server knows one of its own, say.
     */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = commands.get(label);

        if (command != null) {
            // The executor's result is dropped here, so the line always counts as handled. In
            // Bukkit, a false result makes the command send its usage message.
            command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
            return true;
        }

        if (label.equals("say")) {
            out.println("[Server] " + String.join(" ", Arrays.copyOfRange(words, 1, words.length)));
            return true;
        }

        return false;
    }

    @Override
    public boolean isPrimaryThread() {
        return scheduler.isMainThread();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers.values());
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return knownPlayers.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned, and neither priority nor ignoreCancelled is read.
        // Bukkit also registers non-public handler methods declared in the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1) {
                eventHandlers.add(Map.entry(listener, method));
            }
        }
    }

    /**
     * Its commands, listeners and scheduled work go with it.
     */
    @Override
    public void disablePlugin(Plugin target) {
        if (target == null || target != plugin) {
            return;
        }

        // Here the commands, handlers and tasks are removed before onDisable runs. Bukkit calls
        // onDisable first, then cancels the plug-in's tasks and unregisters its listeners.
        plugin = null;
        commands.clear();
        eventHandlers.clear();
        scheduler.cancelTasks(target);

        try {
            target.onDisable();
        } catch (RuntimeException exception) {
            logger.log(Level.SEVERE, "Error while disabling the plug-in", exception);
        }
    }

    private void loadPlugin() {
        Map<?, ?> description;

        try (InputStream stream = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }

            description = new Yaml().load(stream);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read plugin.yml", exception);
        }

        String name = description.get("name").toString();
        Map<?, ?> declared = description.get("commands") instanceof Map<?, ?> map ? map : Map.of();
        List<String> commandNames = declared.keySet().stream().map(Object::toString).toList();

        try {
            plugin = (JavaPlugin) Class.forName(description.get("main").toString())
                    .getDeclaredConstructor()
                    .newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Could not create the plug-in's main class", exception);
        }

        plugin.init(this, name, folder.resolve("plugins").resolve(name).toFile(), commandNames);
        commandNames.forEach(command -> commands.put(command.toLowerCase(Locale.ROOT), plugin.getCommand(command)));

        logger.info("Enabling " + name + " v" + description.get("version"));
        plugin.onEnable();
    }

    private void callEvent(Object event) {
        for (Map.Entry<Listener, Method> handler : List.copyOf(eventHandlers)) {
            if (handler.getValue().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getValue().invoke(handler.getKey(), event);
                } catch (IllegalAccessException | InvocationTargetException exception) {
                    logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), exception);
                }
            }
        }
    }

    private <T> T onMainThread(Supplier<T> work) {
        if (scheduler.isMainThread()) {
            return work.get();
        }

        return CompletableFuture.supplyAsync(work, scheduler).join();
    }

    private static String plain(Component message) {
        return PlainTextComponentSerializer.plainText().serialize(message);
    }

    /**
     * The console may use every command.
     */
    private final class ConsoleSender implements CommandSender {

        @Override
        public boolean hasPermission(String permission) {
            // Every check passes for the console here. In Bukkit the console is an operator but
            // still lacks any permission whose default is false.
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            out.println(plain(message));
        }
    }

    private static final class StandInPlayer implements Player {

        private final String name;

        private final UUID uniqueId;

        private final PrintStream out;

        private StandInPlayer(String name, UUID uniqueId, PrintStream out) {
            this.name = name;
            this.uniqueId = uniqueId;
            this.out = out;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uniqueId;
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every check fails for a player here. In Bukkit, a player without operator status is
            // still granted any permission whose default is true.
            return false;
        }

        @Override
        public void sendMessage(Component message) {
            out.println("[to " + name + "] " + plain(message));
        }
    }

    private final class PrintHandler extends Handler {

        private final DateTimeFormatter timeFormat = DateTimeFormatter.ofPattern("HH:mm:ss");

        @Override
        public void publish(LogRecord record) {
            out.println("[" + LocalTime.now().format(timeFormat) + " " + record.getLevel() + "]: "
                    + record.getMessage());

            if (record.getThrown() != null) {
                record.getThrown().printStackTrace(out);
            }
        }

        @Override
        public void flush() {
            out.flush();
        }

        @Override
        public void close() {
        }
    }
}
