// Part of the stand-in for Paper 26.2 (not Paper): an entity in a world.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Nameable;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.persistence.PersistentDataHolder;

public interface Entity extends CommandSender, Nameable, PersistentDataHolder {
    Location getLocation();
    World getWorld();
    default Chunk getChunk() { return getLocation().getChunk(); }
    default double getX() { return getLocation().getX(); }
    default double getY() { return getLocation().getY(); }
    default double getZ() { return getLocation().getZ(); }
    UUID getUniqueId();
    boolean isPersistent();
    boolean teleport(Location location);
    boolean teleport(Location location, PlayerTeleportEvent.TeleportCause cause);
    default CompletableFuture<Boolean> teleportAsync(Location location) { return teleportAsync(location, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    CompletableFuture<Boolean> teleportAsync(Location location, PlayerTeleportEvent.TeleportCause cause);
    boolean isValid();
}
