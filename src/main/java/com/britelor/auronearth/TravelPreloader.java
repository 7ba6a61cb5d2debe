package com.britelor.auronearth;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Prepares geographic data tiles ahead of players travelling in Earth worlds, so chunk generation does
 * not wait on tile loading. One tile at a time, only while the server is idle and memory allows; it
 * never requests chunks.
 */
final class TravelPreloader implements Listener {
    /** Chunks looked ahead beyond the view distance in the direction of travel. */
    private static final int AHEAD_CHUNKS = 16;

    private final JavaPlugin plugin;
    private final BooleanSupplier busy;
    private final AtomicBoolean loading = new AtomicBoolean();

    TravelPreloader(JavaPlugin plugin, BooleanSupplier busy) {
        this.plugin = plugin;
        this.busy = busy;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void move(PlayerMoveEvent event) {
        Location from = event.getFrom(), to = event.getTo();
        if (to == null || from.getWorld() != to.getWorld()
                || from.getBlockX() >> 4 == to.getBlockX() >> 4 && from.getBlockZ() >> 4 == to.getBlockZ() >> 4
                || !(to.getWorld().getGenerator() instanceof EarthGenerator generator)
                || !(generator.terrain.data instanceof TileData tiles)
                || loading.get() || busy.getAsBoolean()) {
            return;
        }
        Runtime runtime = Runtime.getRuntime();
        if (!MemoryAdmission.allowed(runtime.maxMemory(), runtime.totalMemory() - runtime.freeMemory())) return;
        double dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ(), length = Math.hypot(dx, dz);
        double ahead = (to.getWorld().getViewDistance() + AHEAD_CHUNKS) * 16.0 / length;
        // The tile under the player first, then the one ahead.
        for (double scale : new double[] {0.0, ahead}) {
            double lat = generator.terrain.projection.lat(to.getZ() + dz * scale);
            double lon = generator.terrain.projection.lon(to.getX() + dx * scale);
            if (!generator.terrain.contains(lat, lon) || lat < -90 || lat > 90 || tiles.ready(lat, lon)) continue;
            loading.set(true);
            String place = String.format(Locale.ROOT, "%.2f, %.2f", lat, lon);
            generator.terrain.data.prepare(lat, lon).whenComplete((ignored, failure) -> {
                loading.set(false);
                if (failure == null) plugin.getLogger().info("Geographic data prepared ahead of travel near " + place);
            });
            return;
        }
    }
}
