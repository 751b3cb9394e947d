// Stand-in for the Paper server API, not the real one: only the members LilsDeferred calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {

    boolean hasPermission(String permission);
}
