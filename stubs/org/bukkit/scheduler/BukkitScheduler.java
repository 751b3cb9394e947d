// Stand-in for the Paper server API, not the real one: only the members LilsDeferred calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * Runs work on the server's main thread; delays and periods are in ticks of 50 ms.
 */
public interface BukkitScheduler {

    /**
     * Runs the task at the next tick.
     */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);
}
