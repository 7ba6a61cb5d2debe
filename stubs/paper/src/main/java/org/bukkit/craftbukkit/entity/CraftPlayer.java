// Part of the stand-in for Paper 26.2 (not Paper): a player joined from the console (`join NAME [op] [addon]`);
// messages to it are printed as "[NAME] text".
package org.bukkit.craftbukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;

public final class CraftPlayer implements Player {
    private final CraftServer server;
    private final String name;
    private final UUID uuid;
    private final CraftPersistentDataContainer data = new CraftPersistentDataContainer();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private volatile Location location;
    private volatile Location respawn;
    private volatile boolean op;
    private volatile boolean online;
    private volatile String customName;

    public CraftPlayer(CraftServer server, String name) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public void setOnline(boolean online) { this.online = online; }
    /** Registers a plugin channel the client listens on (the server fires PlayerRegisterChannelEvent). */
    public void addChannel(String channel) { channels.add(channel); }
    /** Moves the player without events (join, or an allowed move). */
    public void setLocation(Location location) { this.location = location.clone(); }

    @Override public void sendMessage(String message) { for (String line : message.split("\n", -1)) server.print("[" + name + "] " + line); }
    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
    @Override public CraftServer getServer() { return server; }
    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public boolean isOp() { return op; }
    /**
     * Only sets the flag here; Paper also adds or removes the player on the server's operator list
     * and recalculates its permissions.
     */
    @Override public void setOp(boolean value) { this.op = value; }

    /** Operators hold every permission; others hold what plugin.yml grants by default. */
    @Override
    public boolean hasPermission(String permission) {
        if (op) return true;
        PermissionDefault value = server.permissionDefault(permission);
        return value != null && value.getValue(false);
    }

    @Override public String getCustomName() { return customName; }
    @Override public void setCustomName(String name) { this.customName = name; }
    @Override public PersistentDataContainer getPersistentDataContainer() { return data; }
    @Override public Location getLocation() { return location == null ? null : location.clone(); }
    @Override public World getWorld() { return location == null ? null : location.getWorld(); }
    @Override public boolean isPersistent() { return false; }
    @Override public boolean isValid() { return online; }
    @Override public boolean isOnline() { return online; }
    @Override public Location getRespawnLocation() { return respawn == null ? null : respawn.clone(); }
    @Override public void setRespawnLocation(Location location) { this.respawn = location == null ? null : location.clone(); }

    @Override public boolean teleport(Location target) { return teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN); }

    @Override
    public boolean teleport(Location target, PlayerTeleportEvent.TeleportCause cause) {
        if (!online || target == null || target.getWorld() == null) return false;
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, target.clone(), cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || event.getTo() == null) return false;
        moveTo(from, event.getTo());
        return true;
    }

    /** Sets the location, loading its chunk, and fires PlayerChangedWorldEvent when the world changed. */
    public void moveTo(Location from, Location to) {
        to.getWorld().getChunkAt(to.getBlockX() >> 4, to.getBlockZ() >> 4);
        setLocation(to);
        server.print(name + " moved to " + to.getWorld().getName() + " " + format(to));
        if (from != null && from.getWorld() != to.getWorld()) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
    }

    private static String format(Location l) {
        return String.format(java.util.Locale.ROOT, "%.1f %.1f %.1f", l.getX(), l.getY(), l.getZ());
    }

    /** Loads the target chunk off the main thread, then teleports on the main thread. */
    @Override
    public CompletableFuture<Boolean> teleportAsync(Location target, PlayerTeleportEvent.TeleportCause cause) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        Location copy = target.clone();
        copy.getWorld().getChunkAtAsync(copy.getBlockX() >> 4, copy.getBlockZ() >> 4, true).whenComplete((chunk, error) -> server.runOnMain(() -> {
            if (error != null) result.completeExceptionally(error);
            else result.complete(teleport(copy, cause));
        }));
        return result;
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        // An unregistered channel throws IllegalArgumentException here, whereas Paper throws
        // ChannelNotRegisteredException; Paper also rejects a message above the maximum plugin
        // message size, which is not checked here.
        if (!server.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Plugin (" + source.getName() + ") tried to send a plugin message on channel (" + channel + ") without registering it");
        }
        if (online && channels.contains(channel)) server.print("[" + name + "] plugin message " + channel + " " + HexFormat.of().formatHex(message));
    }

    @Override public Set<String> getListeningPluginChannels() { return Set.copyOf(channels); }

    @Override
    public void kickPlayer(String message) {
        if (!online) return;
        server.print(name + " lost connection: " + message);
        server.removePlayer(this);
    }

    @Override public String toString() { return "CraftPlayer{name=" + name + "}"; }
}
