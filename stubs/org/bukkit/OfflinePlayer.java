// Stand-in for the Paper server API, not the real one: only the members LilsDeferred calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    String getName();

    UUID getUniqueId();
}
