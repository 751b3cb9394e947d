package dev.lily.lilsdeferred.database;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns the single SQLite connection. All work on it runs on one database thread, in the order it
 * was submitted, so the connection is never shared between threads and the main thread never
 * waits on disk.
 */
public final class DatabaseManager {

    private final JavaPlugin plugin;

    private final Path databasePath;

    private final int busyTimeoutMillis;

    /**
     * One thread means submitted work runs strictly in submission order, which is what lets the
     * connection field go unsynchronized.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->
            new Thread(runnable, "LilsDeferred-Database"));

    /**
     * Read and written on the database thread only.
     */
    private Connection connection;

    public DatabaseManager(JavaPlugin plugin, Path databasePath, int busyTimeoutMillis) {
        this.plugin = plugin;
        this.databasePath = databasePath;
        this.busyTimeoutMillis = busyTimeoutMillis;
    }

    public CompletableFuture<Void> start() {
        return supplyOnThread(() -> {
            try {
                // The path is made absolute first because a bare file name has no parent, and
                // getParent would return null.
                Files.createDirectories(databasePath.toAbsolutePath().getParent());
            } catch (IOException exception) {
                // Wrapped as SQLException because the supplier may only throw that, so a folder
                // error fails the start future like any other database error.
                throw new SQLException("Could not create the folder for " + databasePath, exception);
            }

            // The busy timeout is a driver property, so another process holding a lock makes
            // statements wait up to that long instead of failing at once.
            Properties properties = new Properties();
            properties.setProperty("busy_timeout", String.valueOf(busyTimeoutMillis));
            connection = DriverManager.getConnection("jdbc:sqlite:" + databasePath, properties);
            return null;
        });
    }

    public <T> CompletableFuture<T> supply(SqlFunction<T> function) {
        // The connection is set by start's work, so anything submitted after start queues behind
        // it and sees the opened connection.
        return supplyOnThread(() -> function.apply(connection));
    }

    /**
     * Commits when the function returns and rolls back when it throws, so the future fails with
     * nothing of the function's work written.
     */
    public <T> CompletableFuture<T> transaction(SqlFunction<T> function) {
        return supplyOnThread(() -> {
            // Turning auto-commit off opens the transaction. The finally block turns it back on,
            // so later supply calls commit each statement on their own.
            connection.setAutoCommit(false);

            try {
                T result = function.apply(connection);
                connection.commit();
                return result;
            } catch (SQLException | RuntimeException exception) {
                connection.rollback();
                throw exception;
            } finally {
                connection.setAutoCommit(true);
            }
        });
    }

    /**
     * Work already queued still runs before the connection closes, so a status change submitted
     * just before shutdown is not lost. Waits at most ten seconds.
     */
    public void close() {
        // Closing is queued rather than done here, so it runs after the queued work and on the
        // database thread.
        executor.execute(() -> {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (SQLException exception) {
                plugin.getLogger().warning("Could not close the database: " + exception.getMessage());
            }
        });
        // After shutdown the executor refuses new work, so any supply or transaction call made
        // after close throws instead of returning a future.
        executor.shutdown();

        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("Database work did not finish within 10 seconds.");
            }
        } catch (InterruptedException exception) {
            // Restores the interrupt flag for the caller. The connection may then still be open.
            Thread.currentThread().interrupt();
        }
    }

    private <T> CompletableFuture<T> supplyOnThread(SqlSupplier<T> supplier) {
        CompletableFuture<T> future = new CompletableFuture<>();

        executor.execute(() -> {
            try {
                future.complete(supplier.get());
            } catch (SQLException | RuntimeException exception) {
                future.completeExceptionally(exception);
            }
        });

        return future;
    }

    /**
     * Database work that may throw SQLException, which then fails the returned future.
     */
    @FunctionalInterface
    public interface SqlFunction<T> {

        T apply(Connection connection) throws SQLException;
    }

    @FunctionalInterface
    private interface SqlSupplier<T> {

        T get() throws SQLException;
    }
}
