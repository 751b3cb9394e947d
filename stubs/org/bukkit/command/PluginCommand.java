// Stand-in for the Paper server API, not the real one: only the members LilsDeferred calls.
package org.bukkit.command;

import java.util.List;

/**
 * A command declared in plugin.yml; the plug-in hands it the executor and tab completer.
 */
public final class PluginCommand extends Command {

    private CommandExecutor executor;

    private TabCompleter tabCompleter;

    public PluginCommand(String name) {
        super(name);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /**
     * Returns false when the plug-in has not set an executor yet.
     */
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Unlike Bukkit: no default executor, permission test or usage message.
        return executor != null && executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return tabCompleter == null ? List.of() : tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
