// Stand-in for the Paper server API, not the real one: only the members LilsDeferred calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public final class PlayerJoinEvent {

    private final Player player;

    public PlayerJoinEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
