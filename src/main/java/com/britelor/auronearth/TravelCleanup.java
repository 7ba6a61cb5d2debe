/*
 * Records visits and edits of chunks in worlds built by EarthGenerator into a TravelIndex, and
 * writes review reports rather than deleting anything. Server events on the main thread go through
 * mark or visit into observe, which stamps an audit byte on the chunk and, once the index has
 * loaded, hands the index a key, a timestamp and flag bits. A single daemon worker loads the index
 * and then, every ten seconds, saves it when its revision has moved and advances a stepwise walk
 * of the server folder to estimate storage pressure. Commands and pressure warnings queue report
 * jobs on that same worker. close sets closed, queues a final save and waits up to three seconds.
 */
package com.britelor.auronearth;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.entity.EntityTameEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerBedEnterEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.EntitiesLoadEvent;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A manual travel-cleanup decision system.
 *
 * <p>Tracks visits and edits of Earth-world chunks, estimates storage use and writes review reports.
 * It never deletes world data; everything it produces is an audited proposal.</p>
 */
final class TravelCleanup implements Listener, AutoCloseable {
    /**
     * Both constants are long, so inactiveDays * DAY is computed in long; at the 3650-day maximum
     * that is about 3.15e11 ms, which would overflow int.
     */
    private static final long HOUR = 3_600_000L;
    private static final long DAY = 24 * HOUR;

    /**
     * Cached per world UID by key() so that reports on the worker can name worlds and folders
     * without touching Bukkit world objects.
     */
    record WorldInfo(String name, Path folder) {
    }

    /**
     * One online player's chunk and a square radius in chunks; index entries inside it count as
     * near.
     */
    record Active(UUID world, int x, int z, int radius) {
    }

    final JavaPlugin plugin;
    final TravelIndex index;
    final TravelProtection protection;
    final Path folder;
    final Path file;
    final Path serverRoot;
    final NamespacedKey audit;
    final NamespacedKey manual;
    /**
     * A single thread, so loading, saves, the storage walk and reports run one after another; the
     * walk fields and savedRevision are only touched from tasks on this thread. It is a daemon
     * thread so it cannot keep the JVM alive.
     */
    final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "AuronEarth-travel-maintenance");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Written by key() on the main thread; callers copy it with Map.copyOf before passing it to
     * the worker.
     */
    final ConcurrentMap<UUID, WorldInfo> worlds = new ConcurrentHashMap<>();
    /**
     * Set by compareAndSet when a command starts a report and cleared when that job ends, so a
     * second request meanwhile is refused rather than queued.
     */
    final AtomicBoolean reporting = new AtomicBoolean();
    /**
     * ready becomes true after the load attempt even if it failed; healthy is then false, which
     * blocks saves and protect commands and forces every report row to index-safety-hold.
     */
    volatile boolean ready;
    volatile boolean healthy = true;
    volatile boolean closed;
    /**
     * Written on the worker and read by the command handler on the main thread, hence volatile.
     */
    volatile String storage = "Storage estimate pending";
    volatile String lastReport = "No preview yet";
    volatile int pressure;
    private long savedRevision = -1L;
    /**
     * State of a storage walk that spans many maintenance runs; walk is null when no walk is in
     * progress. nextScan starts at 0, so the first enabled run begins a walk at once.
     */
    private Stream<Path> walk;
    private Iterator<Path> paths;
    private long measured;
    private long nextScan;
    /**
     * Starts at -1 so the first nonzero pressure always differs from it and logs a warning.
     */
    private int previousPressure = -1;

    private final boolean enabled;
    private final int inactiveDays;
    private final int warning;
    private final int critical;
    private final long budget;

    TravelCleanup(JavaPlugin plugin) {
        this.plugin = plugin;
        FileConfiguration cfg = plugin.getConfig();
        enabled = cfg.getBoolean("travel-cleanup.enabled", false);
        inactiveDays = Math.clamp(cfg.getInt("travel-cleanup.inactivity-days", 14), 1, 3650);
        warning = Math.clamp(cfg.getInt("travel-cleanup.storage-warning-percent", 80), 1, 98);
        // critical is forced above warning: with warning 95 and a configured critical of 90,
        // critical becomes 96.
        critical = Math.clamp(cfg.getInt("travel-cleanup.storage-critical-percent", 90), warning + 1, 100);
        // The MiB setting is converted to bytes: the default 6144 MiB gives 6,442,450,944 bytes,
        // and the 1,048,576 MiB cap gives 2^40, well inside long.
        budget = Math.clamp(cfg.getLong("travel-cleanup.storage-budget-mib", 6144L), 128L, 1_048_576L)
                * 1_048_576L;
        index = new TravelIndex(Math.clamp(cfg.getInt("travel-cleanup.max-index-entries", 8192), 128, 65_536));
        protection = new TravelProtection(plugin.getServer().getPluginManager());
        folder = plugin.getDataFolder().toPath().resolve("travel-cleanup");
        file = folder.resolve("index.bin");
        serverRoot = plugin.getServer().getWorldContainer().toPath().toAbsolutePath().normalize();
        audit = new NamespacedKey(plugin, "travel_audit");
        manual = new NamespacedKey(plugin, "cleanup_explicit");
        // Events can arrive before the index has loaded; observe then only stamps the audit byte
        // and returns until ready is set.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        // The index file is read on the worker so the server thread is not blocked; maintenance
        // runs on the same thread, so it cannot start before this task has finished.
        worker.execute(() -> {
            try {
                index.load(file);
            } catch (Exception exception) {
                healthy = false;
                plugin.getLogger().warning(
                        "Travel index unavailable; all cleanup remains on hold: " + exception.getMessage());
            } finally {
                // Set in finally so that commands stop reporting "loading" even when the load
                // failed.
                ready = true;
            }
        });
        worker.scheduleWithFixedDelay(this::maintenance, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Only worlds whose generator is an EarthGenerator instance count; a world with no custom
     * generator fails this instanceof test.
     */
    private static boolean earth(World world) {
        return world.getGenerator() instanceof EarthGenerator;
    }

    /**
     * Puts an action back on the server thread. Nothing is scheduled once closed is set or the
     * plugin is disabled, and closed is checked again when the task runs, because close may happen
     * in between.
     */
    private void main(Runnable action) {
        if (!closed && plugin.isEnabled()) {
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!closed) {
                    action.run();
                }
            });
        }
    }

    /**
     * Besides building the key, this records the world's name and absolute folder, so every world
     * seen here becomes available to reports and the offline commands.
     */
    private TravelIndex.Key key(Chunk chunk) {
        worlds.put(chunk.getWorld().getUID(), new WorldInfo(chunk.getWorld().getName(),
                chunk.getWorld().getWorldFolder().toPath().toAbsolutePath().normalize()));
        return new TravelIndex.Key(chunk.getWorld().getUID(), chunk.getX(), chunk.getZ());
    }

    private void observe(Chunk chunk, boolean created, boolean visited, int mutation) {
        // With tracking disabled, only calls that carry a mutation get past this point.
        if (!earth(chunk.getWorld()) || !enabled && mutation == 0) {
            return;
        }
        // The audit byte is written before the ready check, so chunks touched while the index is
        // still loading are stamped anyway.
        chunk.getPersistentDataContainer().set(audit, PersistentDataType.BYTE, (byte) 1);
        if (!ready) {
            return;
        }
        TravelIndex.Key key = key(chunk);
        TravelIndex.Entry previous = index.entries.get(key);
        // A pure mutation whose bits are all in the stored flags changes nothing: a second block
        // place in a chunk already flagged MODIFIED returns here without touching the index.
        if (previous != null && !visited && !created && mutation != 0 && (previous.flags() & mutation) == mutation) {
            return;  // Already recorded; skip repeated updates of the same kind.
        }
        Location spawn = chunk.getWorld().getSpawnLocation();
        // The radius is read from config on each call and clamped to 2..64. The long casts keep
        // the subtraction from overflowing. Example: spawn at block x 100 is chunk 6, so chunk 14
        // with radius 8 gives |14 - 6| = 8 and counts as spawn.
        int radius = Math.clamp(plugin.getConfig().getInt("travel-cleanup.spawn-radius-chunks", 8), 2, 64);
        // 4 marks the spawn area, 0x10 foreign persistent data on the chunk.
        int flags = mutation
                | (Math.abs((long) chunk.getX() - (spawn.getBlockX() >> 4)) <= radius
                && Math.abs((long) chunk.getZ() - (spawn.getBlockZ() >> 4)) <= radius
                ? TravelIndex.SPAWN : 0)
                | (!chunk.getPersistentDataContainer().getKeys().stream()
                .allMatch(dataKey -> dataKey.getNamespace().equals("auronearth"))
                ? TravelIndex.FOREIGN : 0);
        long now = System.currentTimeMillis();
        // The protection lookup runs only for a chunk not yet indexed, or for a visit more than a
        // minute after the last one; mutations on known chunks never query it.
        if (previous == null || visited && now - previous.lastVisit() > 60_000L) {
            flags |= protection.flags(chunk.getWorld(), chunk.getX(), chunk.getZ());
        }
        index.observe(key, now, created, visited, flags);
    }

    private void mark(Location location, int mutation) {
        World world = location.getWorld();
        if (world == null || !earth(world)) {
            return;
        }
        // Marks every loaded chunk within two chunks of the location.
        int cx = location.getBlockX() >> 4;
        int cz = location.getBlockZ() >> 4;
        for (int z = cz - 2; z <= cz + 2; z++) {
            for (int x = cx - 2; x <= cx + 2; x++) {
                if (world.isChunkLoaded(x, z)) {
                    observe(world.getChunkAt(x, z), false, false, mutation);
                }
            }
        }
    }

    /**
     * Only the loaded chunk under the location is observed, and only it is recorded as a visit;
     * unloaded targets are ignored.
     */
    void visit(Location location) {
        World world = location.getWorld();
        if (world != null && earth(world) && world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4)) {
            observe(world.getChunkAt(location.getBlockX() >> 4, location.getBlockZ() >> 4), false, true, 0);
        }
    }

    /**
     * Not filtered by ignoreCancelled; the new-chunk state of the event is passed on as created.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void load(ChunkLoadEvent event) {
        if (enabled) {
            observe(event.getChunk(), event.isNewChunk(), false, 0);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        Location from = event.getFrom(), to = event.getTo();
        // visit runs only when the world or the chunk changes, so steps inside one chunk do not
        // reach the index. Worlds are compared by reference.
        if (enabled && to != null && (from.getWorld() != to.getWorld()
                || from.getBlockX() >> 4 != to.getBlockX() >> 4
                || from.getBlockZ() >> 4 != to.getBlockZ() >> 4)) {
            visit(to);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void teleport(PlayerTeleportEvent event) {
        if (enabled && event.getTo() != null) {
            visit(event.getTo());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void join(PlayerJoinEvent event) {
        if (enabled) {
            visit(event.getPlayer().getLocation());
            // The player's respawn point, when one is set, marks its 5-by-5 chunk area as spawn on
            // every join.
            Location bed = event.getPlayer().getRespawnLocation();
            if (bed != null) {
                mark(bed, TravelIndex.SPAWN);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void bed(PlayerBedEnterEvent event) {
        if (enabled) {
            mark(event.getBed().getLocation(), TravelIndex.SPAWN);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void place(BlockPlaceEvent event) {
        if (enabled) {
            mark(event.getBlock().getLocation(), TravelIndex.MODIFIED);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void broken(BlockBreakEvent event) {
        if (enabled) {
            mark(event.getBlock().getLocation(), TravelIndex.MODIFIED);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void interact(PlayerInteractEvent event) {
        // Any click on a block counts, including clicks that change nothing.
        if (enabled && event.getClickedBlock() != null) {
            mark(event.getClickedBlock().getLocation(), TravelIndex.MODIFIED);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void bucket(PlayerBucketEmptyEvent event) {
        if (enabled) {
            mark(event.getBlock().getLocation(), TravelIndex.MODIFIED);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void fill(PlayerBucketFillEvent event) {
        if (enabled) {
            mark(event.getBlock().getLocation(), TravelIndex.MODIFIED);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void inventory(InventoryClickEvent event) {
        // Only inventories with a location in the world are marked; those with no location are
        // skipped.
        if (enabled && event.getInventory().getLocation() != null) {
            mark(event.getInventory().getLocation(), TravelIndex.MODIFIED);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void tame(EntityTameEvent event) {
        if (enabled) {
            mark(event.getEntity().getLocation(), TravelIndex.ENTITY);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void entity(PlayerInteractEntityEvent event) {
        if (enabled) {
            mark(event.getRightClicked().getLocation(), TravelIndex.ENTITY);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void entities(EntitiesLoadEvent event) {
        if (!enabled) {
            return;
        }
        // Only the first entity that qualifies (not a player, and persistent, named, tamed or
        // carrying data) is marked, then the method returns; its 5-by-5 area covers the chunk that
        // was loaded.
        for (Entity entity : event.getEntities()) {
            if (!(entity instanceof Player) && (entity.isPersistent() || entity.getCustomName() != null
                    || entity instanceof Tameable tameable && tameable.isTamed()
                    || !entity.getPersistentDataContainer().isEmpty())) {
                mark(entity.getLocation(), TravelIndex.ENTITY);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void changed(EntityChangeBlockEvent event) {
        if (enabled) {
            mark(event.getBlock().getLocation(), TravelIndex.MODIFIED);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void explode(EntityExplodeEvent event) {
        if (enabled) {
            // Each exploded block marks its own 5-by-5 area, so many chunks are visited
            // repeatedly; observe's repeat check drops the duplicates for chunks already flagged.
            for (Block block : event.blockList()) {
                mark(block.getLocation(), TravelIndex.MODIFIED);
            }
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void explode(BlockExplodeEvent event) {
        if (enabled) {
            for (Block block : event.blockList()) {
                mark(block.getLocation(), TravelIndex.MODIFIED);
            }
        }
    }

    private List<Active> active() {
        // Runs on the main thread because it reads live players. Example radii: view distance 10
        // gives 12, view distance 1 gives 4.
        return plugin.getServer().getOnlinePlayers().stream()
                .filter(player -> earth(player.getWorld()))
                .map(player -> new Active(player.getWorld().getUID(), player.getLocation().getBlockX() >> 4,
                        player.getLocation().getBlockZ() >> 4,
                        // View distance plus two chunks, at least four.
                        Math.max(4, player.getWorld().getViewDistance() + 2)))
                .toList();
    }

    /**
     * Square distance in chunks, per axis, within the same world; x and z must both be within the
     * radius.
     */
    static boolean near(TravelIndex.Entry entry, List<Active> active) {
        return active.stream().anyMatch(area -> area.world.equals(entry.key().world())
                && Math.abs((long) entry.key().x() - area.x) <= area.radius
                && Math.abs((long) entry.key().z() - area.z) <= area.radius);
    }

    /**
     * The percent is floored by integer division. With budget 6144 MiB: 5500 MiB gives 89, which
     * is level 1 at warning 80; 5530 MiB gives 90, which is level 2 at critical 90. Level 0 means
     * below warning.
     */
    static int storagePressure(long estimate, long configuredBudget, int warningPercent, int criticalPercent) {
        long percent = estimate * 100L / configuredBudget;
        return percent >= criticalPercent ? 2 : percent >= warningPercent ? 1 : 0;
    }

    boolean command(CommandSender sender, String[] args) {
        // Only an argument list of exactly two entries selects an action; anything else becomes ""
        // and falls through to usage.
        String action = args.length == 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        if (!ready) {
            sender.sendMessage("Cleanup index is loading; no deletion is permitted.");
            return true;
        }
        switch (action) {
            case "status" -> sender.sendMessage("[AuronEarth] Travel cleanup "
                    + (enabled ? "tracking" : "disabled") + "; index=" + index.entries.size() + "/" + index.limit
                    + "; healthy=" + healthy + "; overflow=" + index.overflow + ". " + storage + ". "
                    + lastReport + ". Automatic deletion OFF.");
            case "protect", "unprotect" -> {
                if (!(sender instanceof Player player) || !earth(player.getWorld())) {
                    sender.sendMessage("Use this in an Earth world.");
                    return true;
                }
                Chunk chunk = player.getChunk();
                // The key is built even when the index has no entry for it, so this also records
                // the world in the worlds cache.
                TravelIndex.Key key = key(chunk);
                boolean value = action.equals("protect");
                // An unhealthy index, or a false result from index.explicit, leaves the chunk's
                // data untouched.
                if (!healthy || !index.explicit(key, value)) {
                    sender.sendMessage("Cleanup index unavailable or entry missing; protection unchanged.");
                } else {
                    // Protecting writes both the manual and audit bytes; unprotecting removes only
                    // the manual byte, so the audit stamp stays.
                    if (value) {
                        chunk.getPersistentDataContainer().set(manual, PersistentDataType.BYTE, (byte) 1);
                        chunk.getPersistentDataContainer().set(audit, PersistentDataType.BYTE, (byte) 1);
                    } else {
                        chunk.getPersistentDataContainer().remove(manual);
                    }
                    sender.sendMessage(value
                            ? "Current chunk explicitly protected. Changes are queued for background persistence."
                            : "Only your explicit protection was removed. Modified, entity, claim, spawn and unknown holds remain; this does not authorize deletion.");
                }
            }
            case "preview", "run" -> {
                if (!reporting.compareAndSet(false, true)) {
                    sender.sendMessage("A cleanup report is already preparing; no extra work queued.");
                    return true;
                }
                // Players and worlds are snapshotted on the main thread here, because the report
                // job on the worker must not read live server state.
                List<Active> active = active();
                Map<UUID, WorldInfo> info = Map.copyOf(worlds);
                sender.sendMessage("Preparing a bounded report; no chunks will be deleted.");
                worker.execute(() -> {
                    try {
                        Path output = report(active, info, action.equals("run"));
                        // The reply is sent back through main so that the sender is messaged on
                        // the server thread, not the worker.
                        main(() -> sender.sendMessage("[AuronEarth] " + lastReport + ". Report: " + output
                                + ". " + (action.equals("run")
                                ? "Offline compaction instructions prepared; no server stop or deletion was scheduled."
                                : "Preview only.")));
                    } catch (Exception exception) {
                        main(() -> sender.sendMessage(
                                "Cleanup report failed; no cleanup authorized: " + exception.getMessage()));
                    } finally {
                        // Cleared in finally so a failed report cannot block later preview or run
                        // requests.
                        reporting.set(false);
                    }
                });
            }
            default -> sender.sendMessage("Usage: /earth cleanup status|preview|protect|unprotect|run");
        }
        return true;
    }

    Path report(List<Active> active, Map<UUID, WorldInfo> info, boolean commands) throws Exception {
        // Example: with 14 inactivity days the cutoff is now minus 1,209,600,000 ms.
        long cutoff = System.currentTimeMillis() - inactiveDays * DAY;
        Map<String, Integer> counts = new TreeMap<>();
        List<String> lines = new ArrayList<>();
        lines.add("DRY RUN: verified travel deletions=0; absence of edit events is NOT deletion proof. healthy="
                + healthy + ",overflow=" + index.overflow);
        lines.add(storage);
        lines.add("world,chunkX,chunkZ,visits,lastVisitMillis,hold");
        for (TravelIndex.Entry entry : index.entries.values()) {
            // When the index is unhealthy or has overflowed, every entry gets index-safety-hold
            // instead of the verdict from TravelIndex.hold.
            String hold = healthy && !index.overflow
                    ? TravelIndex.hold(entry, cutoff, near(entry, active)) : "index-safety-hold";
            // TreeMap keeps the summary counts sorted by hold name, so their order is the same
            // from run to run.
            counts.merge(hold, 1, Integer::sum);
            WorldInfo world = info.get(entry.key().world());
            // A world missing from the snapshot is written as its raw UUID.
            lines.add((world == null ? entry.key().world().toString() : world.name) + ","
                    + entry.key().x() + "," + entry.key().z() + "," + entry.visits() + ","
                    + entry.lastVisit() + "," + hold);
        }
        // lastReport is updated before the file is written, so a failed write still changes what
        // status shows.
        lastReport = "Review counts=" + counts + "; verified travel deletions=0";
        lines.add(lastReport);
        if (commands) {
            lines.add("OFFLINE MAINTENANCE: fully stop Paper. Retain independent backups, Earth data and "
                    + "generation locks. The following compaction retains EVERY chunk, animal, container and structure "
                    + "record; review the real backup and net-space report. No travel deletions are authorized.");
            // One compaction command line is written for each world in the snapshot.
            for (WorldInfo world : info.values()) {
                lines.add("java -Xmx64m -cp \"AuronEarth-v0.2.5-combined-dev.45-travel.1.jar\" com.britelor.auronearth."
                        + "ChunkTrimTool compact \"" + world.folder
                        + "\" --backup=\"CHOOSE-AN-OUTSIDE-BACKUP-FOLDER\" --confirm");
            }
        }
        Files.createDirectories(folder);
        // run writes offline-maintenance.txt and preview writes preview.csv; each new report
        // replaces the earlier file of its kind.
        Path output = folder.resolve(commands ? "offline-maintenance.txt" : "preview.csv");
        Files.write(output, lines);
        return output;
    }

    private void maintenance() {
        if (closed) {
            return;
        }
        try {
            // The revision is read before the save, so changes that arrive during the write leave
            // it different and trigger another save on the next run.
            if (ready && healthy && index.revision.get() != savedRevision) {
                long revision = index.revision.get();
                index.save(file);
                savedRevision = revision;
            }
            if (!enabled) {
                return;
            }
            long now = System.currentTimeMillis();
            if (walk == null && now >= nextScan) {
                walk = Files.walk(serverRoot);
                paths = walk.iterator();
                measured = 0L;
            }
            if (walk != null) {
                // At most 128 paths are handled per run: a tree of 12,800 paths takes 100 runs,
                // about 17 minutes at the ten-second delay.
                for (int checked = 0; checked < 128 && paths.hasNext(); checked++) {
                    Path path = paths.next();
                    // NOFOLLOW_LINKS means symbolic links are neither followed nor counted;
                    // addExact throws on overflow, and the outer catch ends the walk.
                    if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                        try {
                            measured = Math.addExact(measured, Files.size(path));
                        } catch (java.nio.file.NoSuchFileException removed) {  // Deleted or rotated since listed.
                        }
                    }
                }
                if (!paths.hasNext()) {
                    walk.close();
                    walk = null;
                    nextScan = now + 15 * 60_000L;
                    // The percent is capped at 100 only for the message; storagePressure works on
                    // the uncapped total.
                    long percent = Math.min(100L, measured * 100L / budget);
                    pressure = storagePressure(measured, budget, warning, critical);
                    storage = "Estimated server files=" + measured / 1_048_576L + "MiB / "
                            + budget / 1_048_576L + "MiB budget (" + percent + "%); host quota may differ";
                    // A warning is logged only when the level is nonzero and differs from the last
                    // completed walk: 1 to 2 logs, 2 to 2 does not, 2 to 0 to 2 logs again.
                    if (pressure > 0 && pressure != previousPressure) {
                        plugin.getLogger().warning("[Travel cleanup] " + storage + ". "
                                + (pressure == 2 ? "CRITICAL" : "WARNING")
                                + ": no automatic deletion. Use /earth cleanup preview and export backups off-host.");
                        // active() has to run on the main thread, so the job goes there first and
                        // then back to the worker for the report. It does not use the reporting
                        // flag, but the single worker still runs it apart from any other report.
                        main(() -> {
                            try {
                                List<Active> active = active();
                                Map<UUID, WorldInfo> info = Map.copyOf(worlds);
                                worker.execute(() -> {
                                    try {
                                        report(active, info, false);
                                    } catch (Exception ignored) {  // Warning above remains the alert.
                                    }
                                });
                            } catch (Exception ignored) {  // The warning above was already logged.
                            }
                        });
                    }
                    previousPressure = pressure;
                }
            }
        } catch (Exception exception) {
            // A failed save, walk or size total ends any open walk and delays the next scan by 15
            // minutes; a failed save also stops the storage walk for that run.
            storage = "Storage/index maintenance unavailable: " + exception.getMessage();
            if (walk != null) {
                walk.close();
                walk = null;
            }
            nextScan = System.currentTimeMillis() + 15 * 60_000L;
        }
    }

    @Override
    public void close() {
        // Set first, so main schedules nothing more and already queued main-thread tasks skip
        // their actions.
        closed = true;
        // The final save and closing of the walk are queued behind any pending worker jobs; tasks
        // already queued still run after shutdown, while the periodic maintenance task is
        // cancelled.
        worker.execute(() -> {
            try {
                if (ready && healthy) {
                    index.save(file);
                }
                if (walk != null) {
                    walk.close();
                }
            } catch (Exception exception) {
                plugin.getLogger().warning(
                        "Cleanup checkpoint not saved; unknown chunks remain protected: " + exception.getMessage());
            }
        });
        worker.shutdown();
        try {
            // Waits at most three seconds and then returns whether or not the final save has
            // finished.
            worker.awaitTermination(3, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
