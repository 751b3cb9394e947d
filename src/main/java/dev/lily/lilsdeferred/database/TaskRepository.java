/*
 * Persists deferred tasks in the deferred_tasks table and maps rows back to DeferredTask records.
 * Each public method runs one SQL statement inside databaseManager.supply and returns its future.
 * Status changes are guarded in the WHERE clause, which allows PENDING→RUNNING, RUNNING→COMPLETED
 * or FAILED, PENDING or FAILED→CANCELLED, and FAILED→PENDING. A false result therefore means the
 * row was missing or not in the expected state. Instants are stored as epoch milliseconds, UUIDs
 * as text and enums by name. readTask reverses this and raises SQLException for stored values it
 * cannot parse.
 */
package dev.lily.lilsdeferred.database;

import dev.lily.lilsdeferred.action.ActionType;
import dev.lily.lilsdeferred.model.DeferredTask;
import dev.lily.lilsdeferred.model.NewDeferredTask;
import dev.lily.lilsdeferred.model.TaskStatus;
import dev.lily.lilsdeferred.model.TriggerType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public final class TaskRepository {

    private final DatabaseManager databaseManager;

    public TaskRepository(DatabaseManager databaseManager) {
        this.databaseManager = databaseManager;
    }

    /**
     * The result is built from the input plus the generated id, without reading the row back. That
     * is why attempts is 0 and the start, completion and error fields are null.
     */
    public CompletableFuture<DeferredTask> insert(NewDeferredTask task) {
        return databaseManager.supply(connection -> {
            String sql = """
                    INSERT INTO deferred_tasks (
                        trigger_type,
                        status,
                        target_uuid,
                        target_name,
                        action_type,
                        payload,
                        execute_after,
                        created_at,
                        attempts
                    )
                    VALUES (?, ?, ?, ?, ?, ?, ?, ?, 0)
                    """;

            // RETURN_GENERATED_KEYS is what makes getGeneratedKeys below return the AUTOINCREMENT
            // id.
            try (PreparedStatement statement =
                         connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {

                statement.setString(1, task.triggerType().name());
                statement.setString(2, TaskStatus.PENDING.name());
                setNullableUuid(statement, 3, task.targetUuid());
                statement.setString(4, task.targetName());
                statement.setString(5, task.actionType().name());
                statement.setString(6, task.payload());
                // A null executeAfter is stored as NULL. loadPendingScheduled never returns such
                // rows.
                setNullableInstant(statement, 7, task.executeAfter());
                // createdAt is required: the column is NOT NULL, and a null here fails on
                // toEpochMilli before the insert runs.
                statement.setLong(8, task.createdAt().toEpochMilli());

                int affected = statement.executeUpdate();

                // Any row count other than one is turned into an SQLException, so the caller's
                // future fails instead of receiving a task that may not exist.
                if (affected != 1) {
                    throw new SQLException(
                            "Expected one inserted deferred task, got " + affected + "."
                    );
                }

                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (!keys.next()) {
                        throw new SQLException("SQLite did not return a generated task ID.");
                    }

                    long id = keys.getLong(1);

                    return new DeferredTask(
                            id,
                            task.triggerType(),
                            TaskStatus.PENDING,
                            task.targetUuid(),
                            task.targetName(),
                            task.actionType(),
                            task.payload(),
                            task.executeAfter(),
                            task.createdAt(),
                            null,
                            null,
                            0,
                            null
                    );
                }
            }
        });
    }

    /**
     * An unknown id gives an empty Optional rather than an error.
     */
    public CompletableFuture<Optional<DeferredTask>> findById(long id) {
        return databaseManager.supply(connection -> {
            String sql = """
                    SELECT *
                    FROM deferred_tasks
                    WHERE id = ?
                    """;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setLong(1, id);

                try (ResultSet resultSet = statement.executeQuery()) {
                    if (!resultSet.next()) {
                        return Optional.empty();
                    }

                    return Optional.of(readTask(resultSet));
                }
            }
        });
    }

    /**
     * Returns only PENDING tasks with the NEXT_LOGIN trigger for this player, oldest first. The id
     * breaks ties between tasks created in the same millisecond.
     */
    public CompletableFuture<List<DeferredTask>> findPendingForPlayer(UUID playerId) {
        return databaseManager.supply(connection -> {
            String sql = """
                    SELECT *
                    FROM deferred_tasks
                    WHERE target_uuid = ?
                      AND status = ?
                      AND trigger_type = ?
                    ORDER BY created_at ASC, id ASC
                    """;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, playerId.toString());
                statement.setString(2, TaskStatus.PENDING.name());
                statement.setString(3, TriggerType.NEXT_LOGIN.name());

                return readTasks(statement);
            }
        });
    }

    /**
     * Returns every PENDING SCHEDULED task that has an execute_after, earliest first. There is no
     * time filter, so tasks not yet due are included.
     */
    public CompletableFuture<List<DeferredTask>> loadPendingScheduled() {
        return databaseManager.supply(connection -> {
            String sql = """
                    SELECT *
                    FROM deferred_tasks
                    WHERE status = ?
                      AND trigger_type = ?
                      AND execute_after IS NOT NULL
                    ORDER BY execute_after ASC, id ASC
                    """;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, TaskStatus.PENDING.name());
                statement.setString(2, TriggerType.SCHEDULED.name());

                return readTasks(statement);
            }
        });
    }

    /**
     * Claims a task by moving it from PENDING to RUNNING. A second call for the same id finds
     * status RUNNING, updates nothing and returns false. Each successful claim adds one to
     * attempts, so a first run goes from 0 to 1. It also clears completed_at and last_error left
     * by an earlier run.
     */
    public CompletableFuture<Boolean> markRunning(long id, Instant startedAt) {
        return databaseManager.supply(connection -> {
            String sql = """
                    UPDATE deferred_tasks
                    SET status = ?,
                        started_at = ?,
                        completed_at = NULL,
                        attempts = attempts + 1,
                        last_error = NULL
                    WHERE id = ?
                      AND status = ?
                    """;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, TaskStatus.RUNNING.name());
                statement.setLong(2, startedAt.toEpochMilli());
                statement.setLong(3, id);
                statement.setString(4, TaskStatus.PENDING.name());

                return statement.executeUpdate() == 1;
            }
        });
    }

    /**
     * Every row still RUNNING becomes FAILED with an explanatory error instead of going back to
     * PENDING. The command may already have run, so these rows are not re-queued. The result is
     * the number of rows changed.
     */
    public CompletableFuture<Integer> recoverInterruptedRunning() {
        return databaseManager.supply(connection -> {
            String sql = """
                    UPDATE deferred_tasks
                    SET status = ?,
                        last_error = ?
                    WHERE status = ?
                    """;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, TaskStatus.FAILED.name());
                statement.setString(
                        2,
                        "Execution was interrupted by a server shutdown or crash. "
                                + "The command outcome is unknown; manual retry is required."
                );
                statement.setString(3, TaskStatus.RUNNING.name());

                return statement.executeUpdate();
            }
        });
    }

    /**
     * Only a RUNNING row can complete. A task that was cancelled or already finished leaves the
     * row untouched and returns false.
     */
    public CompletableFuture<Boolean> markCompleted(long id, Instant completedAt) {
        return databaseManager.supply(connection -> {
            String sql = """
                    UPDATE deferred_tasks
                    SET status = ?,
                        completed_at = ?,
                        last_error = NULL
                    WHERE id = ?
                      AND status = ?
                    """;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, TaskStatus.COMPLETED.name());
                statement.setLong(2, completedAt.toEpochMilli());
                statement.setLong(3, id);
                statement.setString(4, TaskStatus.RUNNING.name());

                return statement.executeUpdate() == 1;
            }
        });
    }

    /**
     * completed_at is left as markRunning set it (NULL), and attempts is kept, so the count
     * survives a later retry.
     */
    public CompletableFuture<Boolean> markFailed(long id, String error) {
        return databaseManager.supply(connection -> {
            String sql = """
                    UPDATE deferred_tasks
                    SET status = ?,
                        last_error = ?
                    WHERE id = ?
                      AND status = ?
                    """;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, TaskStatus.FAILED.name());
                statement.setString(2, error);
                statement.setLong(3, id);
                statement.setString(4, TaskStatus.RUNNING.name());

                return statement.executeUpdate() == 1;
            }
        });
    }

    /**
     * PENDING and FAILED tasks can be cancelled; RUNNING, COMPLETED and already cancelled tasks
     * return false. completed_at is set to the cancellation time so that history cleanup ages the
     * row from that moment.
     */
    public CompletableFuture<Boolean> cancel(long id, Instant cancelledAt) {
        return databaseManager.supply(connection -> {
            String sql = """
                    UPDATE deferred_tasks
                    SET status = ?,
                        completed_at = ?
                    WHERE id = ?
                      AND status IN (?, ?)
                    """;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, TaskStatus.CANCELLED.name());
                statement.setLong(2, cancelledAt.toEpochMilli());
                statement.setLong(3, id);
                statement.setString(4, TaskStatus.PENDING.name());
                statement.setString(5, TaskStatus.FAILED.name());

                return statement.executeUpdate() == 1;
            }
        });
    }

    /**
     * Moves a FAILED task back to PENDING with a new execute_after, which may be null, and clears
     * the run timestamps and error. attempts is not reset, so the counter keeps growing across
     * retries.
     */
    public CompletableFuture<Boolean> retry(long id, Instant executeAfter) {
        return databaseManager.supply(connection -> {
            String sql = """
                    UPDATE deferred_tasks
                    SET status = ?,
                        execute_after = ?,
                        started_at = NULL,
                        completed_at = NULL,
                        last_error = NULL
                    WHERE id = ?
                      AND status = ?
                    """;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, TaskStatus.PENDING.name());
                setNullableInstant(statement, 2, executeAfter);
                statement.setLong(3, id);
                statement.setString(4, TaskStatus.FAILED.name());

                return statement.executeUpdate() == 1;
            }
        });
    }

    /**
     * Deletes only COMPLETED or CANCELLED rows whose completed_at is strictly before the cutoff. A
     * row finished 1 ms before the cutoff is removed, while one finished exactly at it stays.
     * PENDING, RUNNING and FAILED rows are never deleted here.
     */
    public CompletableFuture<Integer> deleteExpiredHistory(Instant cutoff) {
        return databaseManager.supply(connection -> {
            String sql = """
                    DELETE FROM deferred_tasks
                    WHERE status IN (?, ?)
                      AND completed_at IS NOT NULL
                      AND completed_at < ?
                    """;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, TaskStatus.COMPLETED.name());
                statement.setString(2, TaskStatus.CANCELLED.name());
                statement.setLong(3, cutoff.toEpochMilli());

                return statement.executeUpdate();
            }
        });
    }

    /**
     * Newest first, paged by row count. For example, limit 10 with offset 20 returns the 21st to
     * 30th newest tasks.
     */
    public CompletableFuture<List<DeferredTask>> list(int limit, int offset) {
        return databaseManager.supply(connection -> {
            String sql = """
                    SELECT *
                    FROM deferred_tasks
                    ORDER BY created_at DESC, id DESC
                    LIMIT ?
                    OFFSET ?
                    """;

            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setInt(1, limit);
                statement.setInt(2, offset);

                return readTasks(statement);
            }
        });
    }

    /**
     * Runs the query and maps every row in order. No matches give an empty list, never null.
     */
    private List<DeferredTask> readTasks(PreparedStatement statement) throws SQLException {
        try (ResultSet resultSet = statement.executeQuery()) {
            List<DeferredTask> tasks = new ArrayList<>();

            while (resultSet.next()) {
                tasks.add(readTask(resultSet));
            }

            return tasks;
        }
    }

    /**
     * Columns are read by name, so the SELECT * column order does not matter. created_at is read
     * directly because the column is NOT NULL.
     */
    private DeferredTask readTask(ResultSet resultSet) throws SQLException {
        return new DeferredTask(
                resultSet.getLong("id"),
                parseEnum(TriggerType.class, resultSet.getString("trigger_type")),
                parseEnum(TaskStatus.class, resultSet.getString("status")),
                readNullableUuid(resultSet, "target_uuid"),
                resultSet.getString("target_name"),
                parseEnum(ActionType.class, resultSet.getString("action_type")),
                resultSet.getString("payload"),
                readNullableInstant(resultSet, "execute_after"),
                Instant.ofEpochMilli(resultSet.getLong("created_at")),
                readNullableInstant(resultSet, "started_at"),
                readNullableInstant(resultSet, "completed_at"),
                resultSet.getInt("attempts"),
                resultSet.getString("last_error")
        );
    }

    private void setNullableInstant(
            PreparedStatement statement,
            int index,
            Instant instant
    ) throws SQLException {
        if (instant == null) {
            // BIGINT matches the epoch-millisecond values stored in the INTEGER time columns.
            statement.setNull(index, Types.BIGINT);
        } else {
            statement.setLong(index, instant.toEpochMilli());
        }
    }

    private Instant readNullableInstant(ResultSet resultSet, String column) throws SQLException {
        long value = resultSet.getLong(column);

        // getLong returns 0 for SQL NULL, so wasNull is what separates a missing time from the
        // epoch itself.
        if (resultSet.wasNull()) {
            return null;
        }

        return Instant.ofEpochMilli(value);
    }

    private void setNullableUuid(
            PreparedStatement statement,
            int index,
            UUID uuid
    ) throws SQLException {
        if (uuid == null) {
            statement.setNull(index, Types.VARCHAR);
        } else {
            statement.setString(index, uuid.toString());
        }
    }

    private UUID readNullableUuid(ResultSet resultSet, String column) throws SQLException {
        String value = resultSet.getString(column);

        // A NULL column means the task has no target player.
        if (value == null) {
            return null;
        }

        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            // Malformed text is reported as an SQLException naming the column and value, so a bad
            // row fails the query's future like any other database error.
            throw new SQLException(
                    "Invalid UUID stored in column '" + column + "': " + value,
                    exception
            );
        }
    }

    private <E extends Enum<E>> E parseEnum(Class<E> type, String value) throws SQLException {
        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for a NULL column. Both become an SQLException naming the enum
            // type.
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException | NullPointerException exception) {
            throw new SQLException(
                    "Invalid " + type.getSimpleName() + " value stored in database: " + value,
                    exception
            );
        }
    }
}
