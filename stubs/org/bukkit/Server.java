// Stand-in for the Paper server API, not the real one: only the members LilsDeferred calls.
package org.bukkit;

import java.util.Collection;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    Logger getLogger();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    CommandSender getConsoleSender();

    /**
     * Returns false when no command of that name exists.
     */
    boolean dispatchCommand(CommandSender sender, String commandLine);

    boolean isPrimaryThread();

    Collection<? extends Player> getOnlinePlayers();

    /**
     * Only players who have joined before are known; null for any other name.
     */
    OfflinePlayer getOfflinePlayerIfCached(String name);
}
