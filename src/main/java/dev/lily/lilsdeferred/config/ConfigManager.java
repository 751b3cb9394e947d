/*
 * Reads the plugin's settings from the Bukkit config into plain fields and hands them out through
 * getters. Missing keys fall back to defaults, and each number is clamped into a fixed range so
 * callers never see an out-of-range value. The constructor writes the bundled default config if
 * none exists and then loads once. reload rereads the file and runs the same load again, replacing
 * every field.
 */
package dev.lily.lilsdeferred.config;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConfigManager {

    private static final String DEFAULT_DATABASE_FILE = "deferred.db";

    private final JavaPlugin plugin;

    private String databaseFile;
    private int busyTimeoutMillis;

    private int checkIntervalTicks;
    private int maxTasksPerCheck;
    private int maxAttempts;
    private long retryDelaySeconds;
    private int retentionDays;

    public ConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
        // Writes the bundled config.yml only when the data folder lacks one, so the first load has
        // a file with the expected keys.
        plugin.saveDefaultConfig();
        load();
    }

    public void reload() {
        // Without reloadConfig, getConfig would return the copy already in memory and edits on
        // disk would be ignored.
        plugin.reloadConfig();
        load();
    }

    private void load() {
        FileConfiguration config = plugin.getConfig();

        databaseFile = config.getString("database.file", DEFAULT_DATABASE_FILE);

        // The default only covers a missing key, so a key present but set to blank text needs this
        // separate fallback.
        if (databaseFile == null || databaseFile.isBlank()) {
            plugin.getLogger().warning("database.file cannot be empty. Using deferred.db.");
            databaseFile = DEFAULT_DATABASE_FILE;
        }

        busyTimeoutMillis = clamp(config.getInt("database.busy-timeout-ms", 5_000), 0, 60_000);

        // For example, a configured interval of 0 becomes 1 and 5000 becomes 1200.
        checkIntervalTicks = clamp(config.getInt("execution.check-interval-ticks", 20), 1, 1_200);
        maxTasksPerCheck = clamp(config.getInt("execution.max-tasks-per-check", 100), 1, 1_000);
        maxAttempts = clamp(config.getInt("execution.max-attempts", 3), 1, 100);
        retryDelaySeconds = clamp(config.getLong("execution.retry-delay-seconds", 30L), 0L, 86_400L);

        // 0 is allowed at the low end, unlike the execution settings above.
        retentionDays = clamp(config.getInt("history.retention-days", 30), 0, 3_650);
    }

    public String getDatabaseFile() {
        return databaseFile;
    }

    public int getBusyTimeoutMillis() {
        return busyTimeoutMillis;
    }

    public int getCheckIntervalTicks() {
        return checkIntervalTicks;
    }

    public int getMaxTasksPerCheck() {
        return maxTasksPerCheck;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public long getRetryDelaySeconds() {
        return retryDelaySeconds;
    }

    public int getRetentionDays() {
        return retentionDays;
    }

    /**
     * Caps at maximum first, then raises to minimum, which gives minimum <= result <= maximum
     * whenever minimum <= maximum.
     */
    private int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private long clamp(long value, long minimum, long maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
