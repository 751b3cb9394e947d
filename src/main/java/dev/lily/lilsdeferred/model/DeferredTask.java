package dev.lily.lilsdeferred.model;

import dev.lily.lilsdeferred.action.ActionType;

import java.time.Instant;
import java.util.UUID;

/**
 * One stored row of deferred_tasks. The nullable fields mirror the nullable columns: a scheduled
 * task has no target, a next-login task has no due time, and a task that never ran has no start,
 * completion or error.
 */
public record DeferredTask(
        long id,
        TriggerType triggerType,
        TaskStatus status,
        UUID targetUuid,
        String targetName,
        ActionType actionType,
        String payload,
        Instant executeAfter,
        Instant createdAt,
        Instant startedAt,
        Instant completedAt,
        int attempts,
        String lastError
) {
}
