package dev.lily.lilsdeferred.model;

/**
 * Stored by name, so a constant must not be renamed while rows hold it.
 */
public enum TaskStatus {

    /**
     * Every new task starts here, and a retried task returns here.
     */
    PENDING,
    RUNNING,
    COMPLETED,
    FAILED,
    CANCELLED
}
