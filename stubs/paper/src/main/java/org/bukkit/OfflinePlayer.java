// Part of the stand-in for Paper 26.2 (not Paper): a player known to the server, online or not.
package org.bukkit;

import java.util.UUID;
import org.bukkit.permissions.ServerOperator;

public interface OfflinePlayer extends ServerOperator {
    boolean isOnline();
    String getName();
    UUID getUniqueId();
    Location getLocation();
    Location getRespawnLocation();
}
