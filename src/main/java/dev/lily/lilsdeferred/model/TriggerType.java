package dev.lily.lilsdeferred.model;

/**
 * SCHEDULED tasks run once their due time has passed; NEXT_LOGIN tasks run when their target
 * player next joins.
 */
public enum TriggerType {

    /**
     * Stored by name in trigger_type, so a rename would orphan existing rows.
     */
    SCHEDULED,
    NEXT_LOGIN
}
