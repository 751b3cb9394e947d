// Stand-in for the Paper server API, not the real one: only the members LilsDeferred calls.
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
