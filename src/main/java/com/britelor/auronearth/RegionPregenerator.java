/*
 * Runs an opt-in chunk pregeneration job over a rectangle of chunk coordinates, moving a row-major
 * cursor one chunk at a time. A repeating one-tick timer calls tick. Tick waits while the busy
 * supplier, the average tick time or the free heap signal pressure. It skips chunks whose centre
 * lies outside terrain coverage, and otherwise prepares geographic data and then requests the
 * chunk asynchronously. Async callbacks re-enter through main, which schedules them on the server
 * thread and drops them once closed. The checkpoint file is read and written only on a
 * single-thread executor; commands are refused until the initial load finishes.
 */
package com.britelor.auronearth;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/** Bounded, restart-safe, opt-in pregeneration. It never generates unless commanded; progress runs one native request at a time and only while resources have headroom. */
final class RegionPregenerator {
    /** One region and durable cursor. The persisted world/UUID/seed must still match before any request. */
    static final class Job {
        /**
         * state is one of RUNNING, PAUSED, COMPLETE or CANCELLED, as enforced by read.
         */
        String world, state;
        UUID uuid;
        long seed;
        /**
         * Bounds are inclusive chunk coordinates; next counts chunks already handled and skipped
         * counts those outside coverage, so 0 <= skipped <= next <= total.
         */
        int minX, minZ, maxX, maxZ, next, skipped;

        /**
         * The long multiply keeps the area from overflowing before toIntExact; bounds -1..1 by
         * 0..2 give 3 * 3 = 9.
         */
        int total() { return Math.toIntExact((long) (maxX - minX + 1) * (maxZ - minZ + 1)); }
        /**
         * Row-major order: with minX = -1 and maxX = 1 the row width is 3, so next = 4 gives x =
         * -1 + 1 = 0 and z = minZ + 1.
         */
        int x() { return minX + next % (maxX - minX + 1); }
        int z() { return minZ + next / (maxX - minX + 1); }

        Properties properties() {
            Properties p = new Properties();
            // The keys match what read expects, so a round trip through read validates a freshly
            // built job.
            p.setProperty("format", "region-job-v1"); p.setProperty("world", world); p.setProperty("uuid", uuid.toString());
            p.setProperty("seed", seed + ""); p.setProperty("state", state);
            p.setProperty("bounds", minX + "," + minZ + "," + maxX + "," + maxZ); p.setProperty("next", next + "");
            p.setProperty("skipped", skipped + ""); return p;
        }

        static Job read(Properties p) {
            if (!"region-job-v1".equals(p.getProperty("format"))) throw new IllegalArgumentException("Invalid pregeneration state format");
            Job j = new Job();
            j.world = p.getProperty("world", "");
            if (!j.world.matches("[A-Za-z0-9_-]{1,40}")) throw new IllegalArgumentException("Invalid saved pregeneration world");
            j.uuid = UUID.fromString(p.getProperty("uuid"));
            j.seed = Long.parseLong(p.getProperty("seed"));
            String[] b = p.getProperty("bounds").split(",");
            if (b.length != 4) throw new IllegalArgumentException("Invalid region bounds");
            j.minX = Integer.parseInt(b[0]); j.minZ = Integer.parseInt(b[1]); j.maxX = Integer.parseInt(b[2]); j.maxZ = Integer.parseInt(b[3]);
            // Coordinates and area are checked in long arithmetic so extreme saved values cannot
            // overflow; the area is capped at 65536 chunks.
            if (j.minX > j.maxX || j.minZ > j.maxZ || Math.max(Math.abs((long)j.minX), Math.abs((long)j.maxX)) > 1874999
                || Math.max(Math.abs((long)j.minZ), Math.abs((long)j.maxZ)) > 1874999 || (long)(j.maxX-j.minX+1)*(j.maxZ-j.minZ+1) > 65536L)
                throw new IllegalArgumentException("Region exceeds bounded Minecraft coordinates/size");
            // Missing cursor keys default to 0, i.e. a job that has not started.
            j.next = Integer.parseInt(p.getProperty("next", "0")); j.skipped = Integer.parseInt(p.getProperty("skipped", "0"));
            // next may equal total, which means every chunk has been checked.
            if (j.next < 0 || j.next > j.total() || j.skipped < 0 || j.skipped > j.next) throw new IllegalArgumentException("Invalid region cursor");
            j.state = p.getProperty("state", "");
            if (!Set.of("RUNNING", "PAUSED", "COMPLETE", "CANCELLED").contains(j.state)) throw new IllegalArgumentException("Invalid job state");
            if (j.state.equals("RUNNING")) j.state = "PAUSED"; // never start work automatically on boot
            return j;
        }
    }

    // Single ordered thread: a snapshot cannot overtake a newer snapshot.
    private final ExecutorService files = Executors.newSingleThreadExecutor(r -> {
        // A daemon thread does not keep the JVM alive on its own.
        var t = new Thread(r, "AuronEarth-pregen-state"); t.setDaemon(true); return t;
    });
    private final JavaPlugin plugin; private final BooleanSupplier busy; private final Path file;
    /**
     * loading stays true until the load result reaches the main thread; inFlight marks one
     * outstanding prepare/chunk request; saveError is written from the file thread, hence
     * volatile.
     */
    private Job job; private boolean loading = true, inFlight; private volatile boolean closed; private volatile String saveError;
    /**
     * listener receives progress reports and is the console until a command is run. The three
     * longs are System.nanoTime readings.
     */
    private CommandSender listener; private long nextAllowed, lastReport, lastSave;

    RegionPregenerator(JavaPlugin plugin, BooleanSupplier busy) {
        this.plugin = plugin; this.busy = busy; file = plugin.getDataFolder().toPath().resolve("pregeneration.properties");
        listener = plugin.getServer().getConsoleSender();
        // The load runs on the files executor. A missing file yields no job, and a file over 16384
        // bytes is rejected.
        CompletableFuture.supplyAsync(() -> {
            try {
                if (!Files.isRegularFile(file)) return null;
                if (Files.size(file) > 16_384) throw new IOException("Oversized pregeneration state");
                Properties p = new Properties();
                try (var in = Files.newInputStream(file)) { p.load(in); }
                return Job.read(p);
            } catch (Exception e) { throw new CompletionException(e); }
        }, files).whenComplete((loaded, error) -> main(() -> {
            // Any load failure leaves job null and only logs, so a corrupt checkpoint never starts
            // work.
            loading = false;
            if (error != null) plugin.getLogger().warning("Pregeneration state not resumed: " + error);
            else {
                job = loaded;
                if (job != null && job.state.equals("PAUSED"))
                    plugin.getLogger().info("Pregeneration checkpoint kept paused: " + job.world + " " + job.next + "/" + job.total()
                        + "; use /earth pregen resume " + job.world);
            }
        }));
        // tick runs every server tick, starting one tick after construction.
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::tick, 1L, 1L);
    }

    /**
     * This stays true after a pause while a request is still outstanding.
     */
    boolean active() { return inFlight || job != null && job.state.equals("RUNNING"); }
    /** Shutdown/world/files callbacks may be late; only Bukkit's main thread mutates job/progress state. */
    private void main(Runnable work) { if (!closed && plugin.isEnabled()) plugin.getServer().getScheduler().runTask(plugin, () -> { if (!closed) work.run(); }); }
    private void tell(String message) { CreationMessages.send(plugin, listener, message); }
    private String status() {
        if (job == null) return "No pregeneration job";
        // The percentage uses integer division: 5 of 9 gives 500 / 9 = 55.
        return "Pregeneration " + job.world + ": " + job.state + " " + (100 * job.next / job.total()) + "% ("
            + job.next + "/" + job.total() + " checked, " + (job.next - job.skipped) + " ready, " + job.skipped + " outside coverage)"
            + (inFlight ? "; one request in progress" : "");
    }

    /**
     * Always returns true; every error, including a number parse failure, is reported to the
     * sender instead of thrown.
     */
    boolean command(CommandSender sender, String[] args) {
        if (loading) { sender.sendMessage("Pregeneration checkpoint is loading; retry shortly"); return true; }
        // Later tick reports go to whoever issued the latest command.
        listener = sender;
        try {
            if (args.length < 3) throw new IllegalArgumentException("Usage: /earth pregen start <world> <radius-chunks> OR <x1> <z1> <x2> <z2>; /earth pregen pause|resume|status|cancel <world>");
            String op = args[1], world = args[2];
            if (!world.matches("[A-Za-z0-9_-]{1,40}")) throw new IllegalArgumentException("Invalid world name");
            if (op.equalsIgnoreCase("start")) {
                // Only one job may be live; a new start is allowed only when there is no job, or
                // it is complete or cancelled, and no request is pending.
                if (inFlight || job != null && Set.of("RUNNING", "PAUSED").contains(job.state))
                    throw new IllegalArgumentException("Pause/resume or cancel the current job before starting another");
                World w = plugin.getServer().getWorld(world);
                if (w == null || !(w.getGenerator() instanceof EarthGenerator))
                    throw new IllegalArgumentException("Open that Earth world first");
                Job j = new Job(); j.world = world; j.uuid = w.getUID(); j.seed = w.getSeed(); j.state = "RUNNING";
                if (args.length == 4) {
                    int radius = Integer.parseInt(args[3]);
                    if (radius < 0 || radius > 127) throw new IllegalArgumentException("Radius must be 0..127 chunks");
                    Location center = sender instanceof Player p && p.getWorld() == w ? p.getLocation() : w.getSpawnLocation();
                    // Shifting by 4 converts block to chunk coordinates and floors negatives: -1
                    // >> 4 = -1.
                    int cx = center.getBlockX() >> 4, cz = center.getBlockZ() >> 4;
                    j.minX = cx - radius; j.maxX = cx + radius; j.minZ = cz - radius; j.maxZ = cz + radius;
                } else if (args.length == 7) {
                    // Both corners are block coordinates and are converted to chunks before
                    // ordering.
                    int ax = Integer.parseInt(args[3]) >> 4, az = Integer.parseInt(args[4]) >> 4;
                    int bx = Integer.parseInt(args[5]) >> 4, bz = Integer.parseInt(args[6]) >> 4;
                    j.minX = Math.min(ax, bx); j.maxX = Math.max(ax, bx); j.minZ = Math.min(az, bz); j.maxZ = Math.max(az, bz);
                } else throw new IllegalArgumentException("Specify radius in chunks or two block-coordinate corners");
                // The round trip reuses read's bounds and size checks. Because read turns RUNNING
                // into PAUSED, the state is set again.
                Job valid = Job.read(j.properties()); valid.state = "RUNNING";
                // The configured cap (default 4096) is clamped to 1..65536; a radius of 127 gives
                // 255 * 255 = 65025 chunks, so the cap usually decides.
                if (valid.total() > Math.clamp(plugin.getConfig().getInt("pregeneration.max-chunks", 4096), 1, 65536))
                    throw new IllegalArgumentException("Region exceeds pregeneration.max-chunks; choose a smaller area");
                // nextAllowed = 0 lets the first chunk go on the next tick, and clearing saveError
                // keeps an older write failure from pausing the new job.
                job = valid; saveError = null; nextAllowed = 0; save();
                tell(status() + ". Geography and chunks are requested only within this bounded job.");
                return true;
            }
            // Every other operation needs exactly three arguments and must name the loaded job's
            // world.
            if (args.length != 3 || job == null || !job.world.equals(world))
                throw new IllegalArgumentException("No matching job; use /earth pregen status <world>");
            switch (op.toLowerCase(Locale.ROOT)) {
                case "status" -> tell(status());
                // A chunk request already issued still advances the cursor when it finishes.
                case "pause" -> { job.state = "PAUSED"; save(); tell(status() + ". A native request already in progress may finish."); }
                case "cancel" -> { job.state = "CANCELLED"; save(); tell(status() + ". Existing generated chunks are kept."); }
                case "resume" -> {
                    // Only a finished cursor is refused, so a cancelled job with chunks left can
                    // be resumed.
                    if (job.next >= job.total()) throw new IllegalArgumentException("This region is already complete");
                    // validateWorld throws before anything changes, so a mismatched world leaves
                    // the job untouched.
                    validateWorld(); saveError = null; job.state = "RUNNING"; save(); tell(status());
                }
                default -> throw new IllegalArgumentException("Use start, pause, resume, status or cancel");
            }
        } catch (Exception e) { sender.sendMessage("[AuronEarth] Pregeneration: " + e.getMessage()); }
        return true;
    }

    /**
     * The UUID and seed check rejects a different world that was loaded under the saved name.
     */
    private World validateWorld() {
        World w = plugin.getServer().getWorld(job.world);
        if (w == null || !(w.getGenerator() instanceof EarthGenerator) || !w.getUID().equals(job.uuid) || w.getSeed() != job.seed)
            throw new IllegalArgumentException("Open the same saved Earth world before resuming; world UUID/seed must match");
        return w;
    }

    /**
     * The snapshot is taken on the calling thread so later cursor changes cannot leak into the
     * queued write. The single thread writes snapshots in order, and a failure lands in saveError
     * for tick to act on.
     */
    private void save() {
        if (job == null) return;
        Properties snapshot = job.properties();
        files.execute(() -> {
            try {
                StringWriter out = new StringWriter();
                snapshot.store(out, "Bounded opt-in region checkpoint; restart always pauses running work");
                ConfigUpdate.write(file, out.toString());
            } catch (Exception e) { saveError = e.toString(); }
        });
        // This marks when the write was queued, not when it finished.
        lastSave = System.nanoTime();
    }

    private void tick() {
        if (closed || loading || job == null || !job.state.equals("RUNNING")) return;
        long now = System.nanoTime();
        // This pause is not saved, because saving is what failed.
        if (saveError != null) { job.state = "PAUSED"; tell("Pregeneration paused: checkpoint could not be saved: " + saveError); return; }
        Runtime runtime = Runtime.getRuntime();
        // Work waits if busy reports true, the average tick exceeds max-mspt (default 40 ms), or
        // free heap (max minus used) is below min-free-heap-mib (default 128 MiB = 134217728
        // bytes).
        boolean waiting = busy.getAsBoolean()
            || plugin.getServer().getAverageTickTime() > plugin.getConfig().getDouble("pregeneration.max-mspt", 40)
            || runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
                < plugin.getConfig().getLong("pregeneration.min-free-heap-mib", 128) * 1_048_576L;
        // Progress is reported at most every five seconds, including while waiting.
        if (now - lastReport >= 5_000_000_000L) { lastReport = now; tell(status() + (waiting ? "; waiting for server headroom" : "")); }
        if (inFlight || waiting || now < nextAllowed) return;
        // Completion is only declared once no request is pending, so the last chunk's callback has
        // already run.
        if (job.next == job.total()) { job.state = "COMPLETE"; save(); tell(status()); return; }
        World w; try { w = validateWorld(); } catch (Exception e) { job.state = "PAUSED"; save(); tell("Pregeneration paused: " + e.getMessage()); return; }
        // The captured job and coordinates let callbacks detect that the job was replaced.
        Job current = job; int cx = current.x(), cz = current.z();
        EarthGenerator generator = (EarthGenerator) w.getGenerator();
        // The block at the chunk centre (offset 8) is converted to latitude and longitude.
        double lat = generator.terrain.projection.lat(cz * 16 + 8), lon = generator.terrain.projection.lon(cx * 16 + 8);
        if (!generator.terrain.contains(lat, lon)) {
            // An uncovered chunk advances with no request, and the checkpoint is written at most
            // once per second.
            current.next++; current.skipped++;
            if (now - lastSave >= 1_000_000_000L) save();
            return;
        }
        inFlight = true;
        // There are two stages, data preparation and then chunk generation, and each completion
        // returns to the main thread through main.
        generator.terrain.data.prepare(lat, lon).whenComplete((ignored, error) -> main(() -> {
            if (error != null) { failed(current, error); return; }
            // A replaced or paused job only releases the in-flight flag and requests nothing.
            if (current != job || !current.state.equals("RUNNING")) { inFlight = false; return; }
            try {
                validateWorld();
                // The chunk is requested with generation enabled and not marked urgent.
                w.getChunkAtAsync(cx, cz, true, false).whenComplete((chunk, generateError) -> main(() -> {
                    inFlight = false;
                    if (generateError != null) { failed(current, generateError); return; }
                    if (current != job) return;
                    current.next++;
                    // The rate (default 1, clamped 0.05..20 per second) sets the delay: 1 gives
                    // 1e9 ns, 20 gives 50 ms, 0.05 gives 20 s.
                    nextAllowed = System.nanoTime() + (long) (1_000_000_000L / Math.clamp(
                        plugin.getConfig().getDouble("pregeneration.chunks-per-second", 1), 0.05, 20));
                    // The final chunk always triggers a save, so completion is checkpointed even
                    // within the one-second window.
                    if (System.nanoTime() - lastSave >= 1_000_000_000L || current.next == current.total()) save();
                }));
            } catch (Exception e) { failed(current, e); }
        }));
    }

    /**
     * inFlight is released in every case, but only the current job is paused and saved.
     */
    private void failed(Job current, Throwable error) {
        inFlight = false;
        if (current != job) return;
        current.state = "PAUSED"; save(); tell("Pregeneration paused at " + current.next + "/" + current.total() + ": " + error);
    }

    void close() {
        closed = true;
        // With closed set, main drops pending callbacks, so the cursor stops where it is.
        if (job != null && job.state.equals("RUNNING")) job.state = "PAUSED";
        if (!loading && job != null) save(); // enqueued before the executor is shut down
        files.shutdown();
    }
}
