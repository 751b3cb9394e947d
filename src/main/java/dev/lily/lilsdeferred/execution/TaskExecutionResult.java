package dev.lily.lilsdeferred.execution;

/**
 * The outcome of one run; error is null when the run succeeded.
 */
public record TaskExecutionResult(boolean successful, String error) {
}
