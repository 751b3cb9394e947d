/*
 * Lists the action kinds; command is the only one.
 */
package dev.lily.lilsdeferred.action;

public enum ActionType {

    COMMAND
}
