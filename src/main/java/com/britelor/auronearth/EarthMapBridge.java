/*
 * Pushes per-world map metadata to clients over one outgoing plugin channel. The constructor
 * registers the channel and the listener, then queues a send for each player already online. A
 * join, a world change or a client registering this channel also queues a send. Each send runs 20
 * ticks later and builds a MapSession string from the world's generator, or "0" when no map
 * applies. It frames that string with a varint length before sending.
 */
package com.britelor.auronearth;

import com.britelor.earthmap.MapSession;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Sends optional client-side Earth map metadata to players over a plugin channel.
 */
final class EarthMapBridge implements Listener {
    static final String CHANNEL = "auronearth:map";
    private final JavaPlugin plugin;
    private final Function<World, EarthGenerator> lookup;

    EarthMapBridge(JavaPlugin plugin, Function<World, EarthGenerator> lookup) {
        this.plugin = plugin;
        this.lookup = lookup;
        // The channel is registered before any sendPluginMessage on CHANNEL, including the sends
        // queued just below.
        plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, CHANNEL);
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // No join event fires for players who are already online when the bridge is built, so they
        // are queued here.
        for (Player player : plugin.getServer().getOnlinePlayers()) later(player);
    }

    /** Build a bounded frame: a varint length prefix followed by the UTF-8 metadata. */
    static byte[] wire(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        // Caps the payload at 4096 UTF-8 bytes, so the length prefix never needs more than two
        // bytes.
        if (data.length > 4096) throw new IllegalArgumentException("Map metadata too large");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int value = data.length;
        // Writes the length seven bits at a time, low bits first, and sets the high bit on every
        // byte but the last. For 300 bytes, 300 & 0x7F = 44 is written as 0xAC, then 2 is written
        // as 0x02. Because this is a do-while, a zero length still writes one 0x00 byte.
        do {
            int next = value & 0x7F;
            value >>>= 7;
            stream.write(next | (value == 0 ? 0 : 0x80));
        } while (value != 0);
        stream.writeBytes(data);
        return stream.toByteArray();
    }

    /** Sends "0" when the world has no map, otherwise the encoded map session. */
    void send(Player player) {
        EarthGenerator generator = lookup.apply(player.getWorld());
        // Stays "0" when there is no generator, the terrain is not tiled, or the world is
        // combined.
        String metadata = "0";
        if (generator != null && generator.terrain.data.tiled() && !generator.terrain.combined()) {
            Terrain terrain = generator.terrain;
            Projection projection = terrain.projection;
            metadata = new MapSession(player.getWorld().getUID().toString(), player.getWorld().getKey().toString(),
                EuropeBiomes.active(terrain) ? "europe" : "middleeast", (int) projection.metresPerBlock(),
                projection.latitude(), projection.longitude(), projection.global(), terrain.south, terrain.north,
                terrain.west, terrain.east, terrain.organicBiomes != null, terrain.data instanceof HighResolutionData,
                terrain.heightStyle.style()).encode();
        }
        player.sendPluginMessage(plugin, CHANNEL, wire(metadata));
    }

    private void later(Player player) {
        // Every send waits 20 ticks. isOnline is checked again because the player may have left in
        // between. Any failure, including oversized metadata from wire, is logged as a warning
        // rather than thrown.
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) try {
                send(player);
            } catch (Exception e) {
                plugin.getLogger().warning("Could not sync optional Earth map: " + e.getMessage());
            }
        }, 20L);
    }

    @EventHandler public void joined(PlayerJoinEvent event) { later(event.getPlayer()); }
    @EventHandler public void changed(PlayerChangedWorldEvent event) { later(event.getPlayer()); }
    /**
     * Registrations of other channels are ignored.
     */
    @EventHandler public void channel(PlayerRegisterChannelEvent event) { if (event.getChannel().equals(CHANNEL)) later(event.getPlayer()); }
}
