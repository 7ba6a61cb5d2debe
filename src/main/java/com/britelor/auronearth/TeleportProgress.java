/*
 * Sends a player a progress line every 100 ticks while they wait to enter a world, giving the
 * current stage, elapsed seconds and the generator's shaped-chunk count. The timer starts in the
 * constructor and ends when stop is called or the player goes offline; once 60 seconds have passed
 * it writes one diagnostic dump.
 */
package com.britelor.auronearth;

import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

final class TeleportProgress {
    private final JavaPlugin plugin;
    private final Player player;
    private final World world;
    private final long started = System.nanoTime();
    private final BukkitTask task;
    private boolean dumped;
    /**
     * Volatile, so a stage set from another thread is seen by report, which runs on the server
     * thread.
     */
    volatile String stage = "loading destination geography";

    TeleportProgress(JavaPlugin plugin, Player player, World world) {
        this.plugin = plugin;
        this.player = player;
        this.world = world;
        this.task = plugin.getServer().getScheduler()
                .runTaskTimer(plugin, this::report, 100L, 100L);
    }

    private void report() {
        // The timer cancels itself for a player who has left, so it does not keep running if stop
        // is never called.
        if (!player.isOnline()) {
            task.cancel();
            return;
        }
        long elapsed = (System.nanoTime() - started) / 1_000_000_000L;
        long shaped = world.getGenerator() instanceof EarthGenerator generator
                ? generator.chunks.sum() : 0L;
        CreationMessages.send(plugin, player, "Entering " + world.getName() + ": " + stage
                + " | " + elapsed + "s | terrain shaped=" + shaped
                + " chunks. Only your destination must be ready.");
        // Reports come every 100 ticks, so the dump happens at the first report at or after 60
        // seconds, and only once.
        if (elapsed >= 60L && !dumped) {
            dumped = true;
            SpawnDiagnostics.write(plugin, world, "Teleport destination waiting: " + stage,
                    plugin.getServer().getConsoleSender());
        }
    }

    void stop() {
        task.cancel();
    }
}
