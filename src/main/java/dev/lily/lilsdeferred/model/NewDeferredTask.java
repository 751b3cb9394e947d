package dev.lily.lilsdeferred.model;

import dev.lily.lilsdeferred.action.ActionType;

import java.time.Instant;
import java.util.UUID;

/**
 * A task before it is stored: the database gives it its id, and every new task starts PENDING
 * with no attempts.
 */
public record NewDeferredTask(
        TriggerType triggerType,
        UUID targetUuid,
        String targetName,
        ActionType actionType,
        String payload,
        Instant executeAfter,
        Instant createdAt
) {
}
