/*
 * Requests the chunks around a world's spawn one at a time, moving outward ring by ring, and
 * resolves a future once all are loaded or the warmup fails. start builds the position list,
 * registers a one-second heartbeat and an optional boss bar, then calls step, which runs next.
 * next either waits 20 ticks while memory or mean tick time says the server is busy, or issues one
 * async chunk request whose callback counts the chunk and calls step again. ACTIVE keeps at most
 * one warmup per world UUID, and LOAD holds one tick sampler per plugin that next reads for its
 * busy check. Completing the future, normally or exceptionally, cancels the heartbeat, clears the
 * bar and removes the world's entry.
 */
package com.britelor.auronearth;

import com.destroystokyo.paper.event.server.ServerTickEndEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Loads the spawn chunks of a world one asynchronous request at a time. Tick load and memory are
 * checked before every request; while the server is busy, no new chunk is requested.
 */
final class SpawnWarmup {
    /**
     * Keyed by world UUID; entries are removed only by the completion handler in start, and only
     * while they still map to that same warmup.
     */
    private static final Map<UUID, SpawnWarmup> ACTIVE = new ConcurrentHashMap<>();

    /**
     * One tick sampler per plugin, installed by monitor and dropped by hide; next falls back to
     * the server's average tick time when the plugin has none.
     */
    private static final Map<JavaPlugin, TickLoad> LOAD = new HashMap<>();

    /**
     * Keeps the last 20 tick durations in a ring buffer with a running total, so the mean costs
     * one division instead of a loop.
     */
    static final class TickLoad implements Listener {
        private final double[] samples = new double[20];
        private int count;
        private int index;
        private double total;

        /**
         * Subtracts the value in the slot about to be overwritten before adding the new one, so
         * total stays equal to the buffer's sum; while the buffer is filling, that slot still
         * holds 0 and nothing is removed.
         */
        void record(double tickDuration) {
            total -= samples[index];
            samples[index] = tickDuration;
            total += tickDuration;
            index = (index + 1) % samples.length;
            if (count < samples.length) count++;
        }

        /**
         * Returns the fallback until all 20 slots hold real samples; for example, twenty ticks of
         * 50 give 1000 / 20 = 50, which next treats as busy because it exceeds 45.
         */
        double meanOr(double fallback) {
            return count == samples.length ? total / count : fallback;
        }

        @EventHandler
        public void tick(ServerTickEndEvent event) {
            record(event.getTickDuration());
        }
    }

    /**
     * Unregisters any earlier sampler for the plugin first, so a repeated call leaves one listener
     * recording, starting again from an empty buffer.
     */
    static void monitor(JavaPlugin plugin) {
        TickLoad load = LOAD.put(plugin, new TickLoad());
        if (load != null) HandlerList.unregisterAll(load);
        plugin.getServer().getPluginManager().registerEvents(LOAD.get(plugin), plugin);
    }

    private final JavaPlugin plugin;
    private final World world;
    private final CommandSender sender;
    private final List<int[]> positions = new ArrayList<>();
    private final CompletableFuture<Void> done = new CompletableFuture<>();
    private int completed;
    private boolean paused;
    private long pauseStarted;
    private boolean inFlight;
    private boolean dumped;
    private long requested;
    private long lastReport;
    private int requestX;
    private int requestZ;
    private BukkitTask heartbeat;
    private BossBar bar;
    private final long started = System.nanoTime();

    private SpawnWarmup(JavaPlugin plugin, World world, CommandSender sender, int radius) {
        this.plugin = plugin;
        this.world = world;
        this.sender = sender;
        Location spawn = world.getSpawnLocation();
        // Shifting by 4 turns a block coordinate into its chunk coordinate, rounding toward
        // negative infinity, so block -1 lands in chunk -1 rather than 0.
        int centerX = spawn.getBlockX() >> 4;
        int centerZ = spawn.getBlockZ() >> 4;
        // Square rings around the spawn chunk, innermost first.
        for (int ring = 0; ring <= radius; ring++) {
            for (int z = -ring; z <= ring; z++) {
                for (int x = -ring; x <= ring; x++) {
                    // Keeps only cells on the border of the square; ring 0 adds 1 chunk, ring 1
                    // adds 8 and ring 2 adds 16, so radius 2 yields 25 positions.
                    if (Math.max(Math.abs(x), Math.abs(z)) == ring) {
                        positions.add(new int[] {centerX + x, centerZ + z});
                    }
                }
            }
        }
    }

    static CompletableFuture<Void> start(JavaPlugin plugin, World world, CommandSender sender, int radius) {
        if (radius < 0 || radius > 2) throw new IllegalArgumentException("Spawn radius must be 0..2 chunks");
        SpawnWarmup warmup = new SpawnWarmup(plugin, world, sender, radius);
        // If a warmup for this world is already running, its future is returned and the new
        // instance is dropped before it schedules anything.
        SpawnWarmup existing = ACTIVE.putIfAbsent(world.getUID(), warmup);
        if (existing != null) return existing.done;
        warmup.lastReport = System.nanoTime();
        warmup.heartbeat = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, warmup::report, 20L, 20L);
        if (sender instanceof Player p && p.isOnline()) {
            warmup.bar = plugin.getServer().createBossBar("Preparing " + world.getName() + ": 0%",
                    BarColor.GREEN, BarStyle.SEGMENTED_10);
            warmup.bar.addPlayer(p);
        }
        // Runs on any completion, failures included; the two-argument remove leaves a newer warmup
        // for the same world in place.
        warmup.done.whenComplete((ignored, error) -> {
            warmup.heartbeat.cancel();
            if (warmup.bar != null) warmup.bar.removeAll();
            ACTIVE.remove(world.getUID(), warmup);
        });
        CreationMessages.send(plugin, sender, "Preparing " + world.getName() + " spawn: 0% ("
                + warmup.positions.size() + " chunks; one request at a time)");
        warmup.step();
        return warmup.done;
    }

    static void status(CommandSender sender) {
        for (SpawnWarmup warmup : ACTIVE.values()) sender.sendMessage(warmup.description());
    }

    /** Stops tick sampling, heartbeats and boss bars owned by a plugin without completing its warmups. */
    static void hide(JavaPlugin plugin) {
        TickLoad load = LOAD.remove(plugin);
        if (load != null) HandlerList.unregisterAll(load);
        // The warmups stay in ACTIVE with their futures unresolved, so status still lists them.
        for (SpawnWarmup warmup : ACTIVE.values()) {
            if (warmup.plugin == plugin) {
                warmup.heartbeat.cancel();
                if (warmup.bar != null) warmup.bar.removeAll();
            }
        }
    }

    private String description() {
        // Whole seconds since the current request was issued, or 0 between requests.
        long waiting = inFlight ? (System.nanoTime() - requested) / 1_000_000_000L : 0L;
        // Reports -1 when the generator is not an EarthGenerator, which keeps that case apart from
        // zero chunks shaped.
        long shaped = world.getGenerator() instanceof EarthGenerator generator
                ? generator.chunks.sum() : -1L;
        // Integer percentage rounded down: 12 of 25 chunks shows 48%.
        return "[AuronEarth] " + world.getName() + ": spawn " + (completed * 100 / positions.size())
                + "% (" + completed + "/" + positions.size() + " ready); "
                + (inFlight ? "waiting for chunk " + requestX + "," + requestZ + " (" + waiting + "s)"
                : paused ? "paused between requests" : "scheduling next request")
                + "; terrain shaped=" + shaped + " chunks; elapsed=" + (System.nanoTime() - started) / 1_000_000_000L + "s";
    }

    private void report() {
        // Nothing is shown once the warmup has finished, even if this timer is still scheduled.
        if (done.isDone()) return;
        long now = System.nanoTime();
        if (bar != null) {
            bar.setProgress((double) completed / positions.size());
            bar.setTitle(world.getName() + ": " + (completed * 100 / positions.size())
                    + "% | " + completed + "/" + positions.size() + " ready | "
                    + (paused ? "paused" : inFlight ? "building/loading" : "preparing")
                    + " | " + (now - started) / 1_000_000_000L + "s");
            // The bar is cleared for a player who has logged off, but the heartbeat and chat
            // reports continue.
            if (sender instanceof Player p && !p.isOnline()) bar.removeAll();
        }
        // next resets lastReport with each request, so this 5-second interval restarts for every
        // new chunk.
        if (now - lastReport >= 5_000_000_000L) {
            lastReport = now;
            CreationMessages.send(plugin, sender, description());
        }
        // Write diagnostics once when a single request has been waiting for a minute.
        if (inFlight && !dumped && now - requested >= 60_000_000_000L) {
            // dumped is never reset, so each warmup writes diagnostics at most once, even if later
            // chunks also stall.
            dumped = true;
            SpawnDiagnostics.write(plugin, world, description(), plugin.getServer().getConsoleSender());
        }
    }

    private void step() {
        if (done.isDone()) return;
        // A runtime failure in next fails the whole warmup instead of escaping to the caller.
        try { next(); } catch (RuntimeException failure) { done.completeExceptionally(failure); }
    }

    private void later(long ticks, Runnable task) {
        // Once the plugin is disabled nothing is scheduled, so the warmup stops advancing and its
        // future stays pending.
        if (plugin.isEnabled()) plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            if (done.isDone()) return;
            try { task.run(); } catch (RuntimeException failure) { done.completeExceptionally(failure); }
        }, ticks);
    }

    private void next() {
        if (!plugin.isEnabled()) return;
        // Comparing instances catches both an unloaded world (the lookup gives null) and a world
        // reloaded under the same UUID as a new object.
        if (plugin.getServer().getWorld(world.getUID()) != world) {
            done.completeExceptionally(new IllegalStateException(
                    "World was unloaded during spawn preparation"));
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        boolean idle;
        TickLoad lastSecond = LOAD.get(plugin);
        // Prefers the 20-tick mean; with no sampler, or until its buffer is full, it uses the
        // server's average tick time.
        double tick = lastSecond == null ? plugin.getServer().getAverageTickTime()
                : lastSecond.meanOr(plugin.getServer().getAverageTickTime());
        // Idle only if MemoryAdmission accepts current heap use and the tick time is not above 45;
        // a NaN tick value also counts as idle, because the comparison is then false.
        idle = MemoryAdmission.allowed(runtime.maxMemory(), runtime.totalMemory() - runtime.freeMemory())
                && !(tick > 45.0D);

        if (!idle) {
            // Only the first busy check of a pause announces it and starts the clock; later
            // retries keep the same pauseStarted.
            if (!paused) {
                paused = true;
                pauseStarted = System.nanoTime();
                CreationMessages.send(plugin, sender, world.getName()
                        + ": preparation paused while the server is busy; no new chunks requested.");
            }
            // After two minutes of unbroken busy checks the warmup fails; the clock restarts only
            // after an idle check has cleared paused.
            if (System.nanoTime() - pauseStarted > 120_000_000_000L) {
                done.completeExceptionally(new IllegalStateException("Spawn preparation deferred: server stayed busy/short on memory for two minutes. Saved files were kept; reopen after reducing server load."));
                return;
            }
            later(20L, this::step);
            return;
        }
        if (paused) {
            CreationMessages.send(plugin, sender, world.getName() + ": server recovered; resuming spawn preparation.");
            paused = false;
        }
        // completed doubles as the index of the next position; it is below positions.size() here
        // because the future completes as soon as the two are equal.
        int[] position = positions.get(completed);
        requestX = position[0];
        requestZ = position[1];
        requested = System.nanoTime();
        lastReport = requested;
        inFlight = true;
        CreationMessages.send(plugin, sender, world.getName() + ": building/loading spawn chunk " + (completed + 1)
                + "/" + positions.size() + " at " + requestX + ", " + requestZ + "...");
        // Asks for the chunk to be generated if needed; only the first, spawn-centre chunk is
        // marked urgent.
        world.getChunkAtAsync(position[0], position[1], true, completed == 0)
                .whenComplete((chunk, error) -> later(2L, () -> {
                    inFlight = false;
                    // A failed chunk fails the whole warmup; no retry is made.
                    if (error != null) { done.completeExceptionally(error); return; }
                    completed++;
                    if (bar != null) bar.setProgress((double) completed / positions.size());
                    CreationMessages.send(plugin, sender, "Preparing " + world.getName() + " spawn: "
                            + (completed * 100 / positions.size()) + "% (" + completed + "/"
                            + positions.size() + " ready)");
                    // The last chunk resolves the future; otherwise the next request goes through
                    // the same busy check first.
                    if (completed == positions.size()) done.complete(null);
                    else step();
                }));
    }
}
