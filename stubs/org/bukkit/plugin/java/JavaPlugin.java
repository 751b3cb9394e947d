// Stand-in for the Paper server API, not the real one: only the members LilsDeferred calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/**
 * The base class of a plug-in. The server creates it with its no-argument constructor, then calls
 * init before onEnable.
 */
public abstract class JavaPlugin implements Plugin {

    private Server server;

    private File dataFolder;

    private Logger logger;

    private final Map<String, PluginCommand> commands = new HashMap<>();

    private FileConfiguration config;

    public final void init(Server server, String name, File dataFolder, Collection<String> commandNames) {
        this.server = server;
        this.dataFolder = dataFolder;
        commandNames.forEach(command -> commands.put(command, new PluginCommand(command)));

        // Every line the plug-in logs goes through the server's log, prefixed with its name.
        this.logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage("[" + name + "] " + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(server.getLogger());
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Null for a command that plugin.yml does not declare.
     */
    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }

        return config;
    }

    public void reloadConfig() {
        // Unlike Bukkit, the bundled config.yml is not set as defaults here, so absent keys fall
        // to the caller's default.
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    /**
     * Copies a file bundled with the plug-in into its data folder; an existing file is kept unless
     * replace is true.
     */
    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);

        try (InputStream resource = getClass().getClassLoader().getResourceAsStream(path)) {
            if (resource == null) {
                throw new IllegalArgumentException("The plug-in has no resource " + path);
            }

            if (replace || !target.exists()) {
                Files.createDirectories(target.getParentFile().toPath());
                Files.copy(resource, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            // Bukkit logs an IOException here instead of throwing.
            throw new IllegalStateException("Could not save " + path, exception);
        }
    }
}
