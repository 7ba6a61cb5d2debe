// Part of the stand-in for Paper 26.2 (not Paper): an online player.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends LivingEntity, OfflinePlayer, PluginMessageRecipient {
    @Override Location getLocation();
    @Override Location getRespawnLocation();
    void setRespawnLocation(Location location);
    /** @deprecated use kick(Component) in Paper 26.2 */
    @Deprecated void kickPlayer(String message);
}
