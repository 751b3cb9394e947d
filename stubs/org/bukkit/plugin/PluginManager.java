// Stand-in for the Paper server API, not the real one: only the members LilsDeferred calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {

    /**
     * Registers every method of the listener annotated with EventHandler.
     */
    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);
}
