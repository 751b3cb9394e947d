package dev.lily.lilsdeferred.database;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CompletableFuture;

public final class SchemaMigrator {

    /**
     * Raising this requires a matching case in applyMigration; otherwise migrate reaches the
     * default branch and throws.
     */
    private static final int CURRENT_SCHEMA_VERSION = 3;

    private final DatabaseManager databaseManager;

    public SchemaMigrator(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    public CompletableFuture<Void> migrate() {
        return databaseManager.transaction(connection -> {
            int currentVersion = getCurrentVersion(connection);

            // A database written by a newer schema is rejected instead of being used with columns
            // or indexes this code does not know.
            if (currentVersion > CURRENT_SCHEMA_VERSION) {
                throw new SQLException(
                        "Database schema version " + currentVersion
                                + " is newer than supported version "
                                + CURRENT_SCHEMA_VERSION
                                + "."
                );
            }

            // Example: a new database reports user_version 0 and runs steps 1, 2 and 3 in turn. A
            // database already at 2 runs only step 3, and one at 3 runs nothing.
            while (currentVersion < CURRENT_SCHEMA_VERSION) {
                int nextVersion = currentVersion + 1;

                applyMigration(connection, nextVersion);
                // The version is recorded right after its own step, so the next loop pass, or a
                // later migrate, does not repeat that step.
                setCurrentVersion(connection, nextVersion);

                currentVersion = nextVersion;
            }

            // Void futures carry no value, so the callback has to return null.
            return null;
        });
    }

    private void applyMigration(Connection connection, int version) throws SQLException {
        switch (version) {
            case 1 -> migrateToVersion1(connection);
            case 2 -> migrateToVersion2(connection);
            case 3 -> migrateToVersion3(connection);
            default -> throw new SQLException(
                    "No migration exists for schema version " + version + "."
            );
        }
    }

    private void migrateToVersion1(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // There is no IF NOT EXISTS here. Running it only once relies on migrate calling step
            // 1 only while user_version is below 1.
            statement.execute("""
                    CREATE TABLE deferred_tasks (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,

                        trigger_type TEXT NOT NULL,
                        status TEXT NOT NULL,

                        target_uuid TEXT,
                        target_name TEXT,

                        action_type TEXT NOT NULL,
                        payload TEXT NOT NULL,

                        execute_after INTEGER,

                        created_at INTEGER NOT NULL,
                        started_at INTEGER,
                        completed_at INTEGER,

                        attempts INTEGER NOT NULL DEFAULT 0,
                        last_error TEXT
                    )
                    """);

            // Covers status, trigger_type and execute_after, which are the filter and sort columns
            // of TaskRepository.loadPendingScheduled.
            statement.execute("""
                    CREATE INDEX idx_deferred_tasks_due
                    ON deferred_tasks (
                        status,
                        trigger_type,
                        execute_after
                    )
                    """);

            // Covers target_uuid, status and trigger_type, which are the filter columns of
            // TaskRepository.findPendingForPlayer.
            statement.execute("""
                    CREATE INDEX idx_deferred_tasks_player
                    ON deferred_tasks (
                        target_uuid,
                        status,
                        trigger_type
                    )
                    """);
        }
    }

    private void migrateToVersion2(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Covers status and completed_at, which are the columns
            // TaskRepository.deleteExpiredHistory filters on.
            statement.execute("""
                    CREATE INDEX idx_deferred_tasks_history_cleanup
                    ON deferred_tasks (
                        status,
                        completed_at
                    )
                    """);
        }
    }

    private void migrateToVersion3(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // Descending created_at then id matches the ORDER BY in TaskRepository.list.
            statement.execute("""
                    CREATE INDEX idx_deferred_tasks_created
                    ON deferred_tasks (
                        created_at DESC,
                        id DESC
                    )
                    """);
        }
    }

    private int getCurrentVersion(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("PRAGMA user_version")) {

            if (!resultSet.next()) {
                throw new SQLException("Could not read SQLite schema version.");
            }

            return resultSet.getInt(1);
        }
    }

    private void setCurrentVersion(Connection connection, int version) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // The version goes straight into the statement text, with no bound parameter.
            statement.execute("PRAGMA user_version = " + version);
        }
    }
}
