/*
 * Tags chunks of worlds whose generator is an EarthGenerator through their persistent data: newly
 * generated chunks get a candidate timestamp, and chunks near players, their block actions and
 * explosions get a protected flag. The constructor registers the listener itself. Each handler
 * ends in protect, which only marks chunks already loaded and ignores other worlds. Handlers run
 * at MONITOR priority, after other plugins have settled an event's outcome, and most skip
 * cancelled events. command offers protect to a player and prints usage otherwise.
 */
package com.britelor.auronearth;

import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/** Marks new chunks as trim candidates and chunks near players or their actions as protected. */
final class TrimTracking implements Listener {
    private final JavaPlugin plugin; private final NamespacedKey candidate; private final NamespacedKey protectedKey;
    TrimTracking(JavaPlugin plugin) {
        this.plugin = plugin;
        this.candidate = new NamespacedKey(plugin, "trim_candidate");
        this.protectedKey = new NamespacedKey(plugin, "trim_protected");
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
    private static boolean earth(World world) { return world.getGenerator() instanceof EarthGenerator; }
    /**
     * Read from config on each call, with a default of 2, and clamped to 2–16, so any setting
     * protects a square between 5×5 and 33×33 chunks.
     */
    private int radius() { return Math.clamp(plugin.getConfig().getInt("chunk-trimming.protect-radius-chunks", 2), 2, 16); }
    /**
     * The protected flag is a byte of value 1, and nothing in this class clears it.
     */
    private void protect(Chunk chunk) { if (earth(chunk.getWorld())) chunk.getPersistentDataContainer().set(protectedKey, PersistentDataType.BYTE, (byte) 1); }
    void protect(Location location) {
        World world = location.getWorld(); if (world == null || !earth(world)) return;
        // Shifting right by 4 is floor division by 16, so block -1 lies in chunk -1 and block 16
        // lies in chunk 1.
        int cx = location.getBlockX() >> 4, cz = location.getBlockZ() >> 4, radius = radius();
        // Only loaded chunks are touched, so protecting never loads or generates a chunk; with
        // radius 2, at most 25 chunks are marked.
        for (int z = cz - radius; z <= cz + radius; z++) for (int x = cx - radius; x <= cx + radius; x++)
            if (world.isChunkLoaded(x, z)) protect(world.getChunkAt(x, z));
    }
    @EventHandler(priority = EventPriority.MONITOR) public void load(ChunkLoadEvent event) {
        Chunk chunk = event.getChunk(); if (!earth(chunk.getWorld())) return;
        if (event.isNewChunk() && plugin.getConfig().getBoolean("chunk-trimming.track-new-chunks", true)) {
            PersistentDataContainer data = chunk.getPersistentDataContainer();
            // The first timestamp is kept, so a chunk that was marked earlier keeps its original
            // time.
            if (!data.has(candidate)) data.set(candidate, PersistentDataType.LONG, System.currentTimeMillis());
        }
        int radius = radius();
        // A newly loaded chunk is protected when any player in its world is within the radius on
        // both axes; the difference is computed in long arithmetic.
        for (Player player : chunk.getWorld().getPlayers()) {
            if (Math.abs((long) (player.getLocation().getBlockX() >> 4) - chunk.getX()) <= radius
                    && Math.abs((long) (player.getLocation().getBlockZ() >> 4) - chunk.getZ()) <= radius) { protect(chunk); break; }
        }
    }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void move(PlayerMoveEvent event) {
        Location from = event.getFrom(), to = event.getTo(); if (to == null) return;
        // Acts only when the player enters a different chunk or world, so movement inside a chunk
        // does no work; a null destination is skipped.
        if (from.getWorld() != to.getWorld() || (from.getBlockX() >> 4) != (to.getBlockX() >> 4) || (from.getBlockZ() >> 4) != (to.getBlockZ() >> 4)) protect(to);
    }
    /**
     * Join and world change events are not filtered by cancellation, and they protect the area
     * where the player arrives.
     */
    @EventHandler(priority = EventPriority.MONITOR) public void join(PlayerJoinEvent event) { protect(event.getPlayer().getLocation()); }
    @EventHandler(priority = EventPriority.MONITOR) public void world(PlayerChangedWorldEvent event) { protect(event.getPlayer().getLocation()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void place(BlockPlaceEvent event) { protect(event.getBlock().getLocation()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void broken(BlockBreakEvent event) { protect(event.getBlock().getLocation()); }
    /**
     * A click on air has no clicked block, so only clicks on a block protect anything.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void interact(PlayerInteractEvent event) { if (event.getClickedBlock() != null) protect(event.getClickedBlock().getLocation()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void bucket(PlayerBucketEmptyEvent event) { protect(event.getBlock().getLocation()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void fill(PlayerBucketFillEvent event) { protect(event.getBlock().getLocation()); }
    /**
     * Explosions protect the chunk of each affected block rather than a radius around it, and the
     * same chunk may be marked several times.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void explode(EntityExplodeEvent event) { for (Block block : event.blockList()) protect(block.getChunk()); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true) public void explode(BlockExplodeEvent event) { for (Block block : event.blockList()) protect(block.getChunk()); }
    boolean command(CommandSender sender, String[] args) {
        // Only two-argument input whose second word is protect, sent by a player standing in an
        // Earth world, protects anything; other input, and any sender that is not a player, gets
        // the help text.
        if (args.length == 2 && args[1].equalsIgnoreCase("protect") && sender instanceof Player player && earth(player.getWorld())) {
            protect(player.getLocation()); sender.sendMessage("[AuronEarth] Loaded chunks around you are permanently protected from trimming."); return true;
        }
        sender.sendMessage("[AuronEarth] Smart trimming tracks NEW chunks. Old, visited and protected chunks are kept. No chunks are deleted while Paper runs.");
        // Both paths return true.
        sender.sendMessage("Stop the server, then use the included trim tool: scan first, apply only after reviewing its report. /earth trim protect protects your current area."); return true;
    }
}
