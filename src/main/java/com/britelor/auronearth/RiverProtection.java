/*
 * Holds the river channel protection settings. It tests whether a box reaches too close to a river
 * bed, and writes fresh bed, water and air into a chunk's river columns. The settings follow the
 * same configured, signature and pinned path as the river options. Both allows and restore skip
 * the per-cell work when Terrain.mightContainRiver rules out the area.
 */
package com.britelor.auronearth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.util.BoundingBox;

/** Restores water-river channels in newly populated chunks and guards them against removal.

 The buffer widens the area checked around a removal and is limited to 0..32 blocks.
 */
public record RiverProtection(boolean enabled, int buffer) {
    public RiverProtection {
        if (buffer < 0 || buffer > 32) throw new IllegalArgumentException(
                "terrain.rivers.protection-buffer-blocks must be 0..32");
    }

    public static RiverProtection configured(FileConfiguration config) {
        String enabledPath = "terrain.rivers.protect-channels";
        String bufferPath = "terrain.rivers.protection-buffer-blocks";
        if (config.contains(enabledPath) && !config.isBoolean(enabledPath))
            throw new IllegalArgumentException(enabledPath + " must be true or false");
        if (config.contains(bufferPath) && !config.isInt(bufferPath))
            throw new IllegalArgumentException(bufferPath + " must be an integer");
        // Protection defaults to enabled with a six-block buffer.
        return new RiverProtection(config.getBoolean(enabledPath, true),
                config.getInt(bufferPath, 6));
    }

    public String signature() {
        return "|river-protection-v1|" + enabled + "|" + buffer + "|";
    }

    public static RiverProtection pinned(String signature) {
        Matcher match = Pattern.compile(
                "\\|river-protection-v1\\|(true|false)\\|([0-9]+)\\|").matcher(signature);
        if (!match.find()) throw new IllegalArgumentException("Invalid saved river protection profile");
        return new RiverProtection(Boolean.parseBoolean(match.group(1)), Integer.parseInt(match.group(2)));
    }

    /** True when the box, widened by the buffer, stays clear of river channels near the bed. */
    public boolean allows(Terrain terrain, BoundingBox box) {
        if (!enabled) return true;
        // Bounds are rounded outward before widening. For example, a box from x 0.2 to 10.5 with
        // buffer 6 covers x -6 to 17, which is 24 cells.
        int minX = (int) Math.floor(box.getMinX()) - buffer;
        int maxX = (int) Math.ceil(box.getMaxX()) + buffer;
        int minZ = (int) Math.floor(box.getMinZ()) - buffer;
        int maxZ = (int) Math.ceil(box.getMaxZ()) + buffer;
        long cells = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        // An area larger than 1024*1024 cells, or empty after widening, is refused rather than
        // scanned.
        if (cells < 1 || cells > (long) 1024 * 1024) return false;
        if (!terrain.mightContainRiver(minX, minZ, maxX, maxZ)) return true;
        for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) {
            if (!terrain.riverAt(x, z)) continue;
            Terrain.Column column = terrain.sample(x, z);
            // Any river cell whose ground is four or fewer blocks above the box top blocks the
            // box; for example, ground 60 refuses any box whose top is 56 or higher.
            if (box.getMaxY() >= column.ground() - 4) return false;
        }
        return true;
    }

    @FunctionalInterface public interface Writer {
        void set(int x, int y, int z, Material material);
    }

    /** Rewrites bed, water and the air above for each river column in the chunk. */
    public void restore(Terrain terrain, int cx, int cz, int bottom, int top, Writer write) {
        if (!enabled || !terrain.mightContainRiver(cx * 16, cz * 16, cx * 16 + 15, cz * 16 + 15)) return;
        for (int x = cx * 16; x < cx * 16 + 16; x++) for (int z = cz * 16; z < cz * 16 + 16; z++) {
            if (!terrain.riverAt(x, z)) continue;
            Terrain.Column column = terrain.sample(x, z);
            int bed = Math.min(top - 1, column.ground());
            int water = Math.min(top - 1, column.water());
            // For example, bed 58 and water 62 give stone or deepslate at 55 to 57, gravel at 58,
            // water at 59 to 62 and air at 63 to 65. Each run starts at least two blocks above the
            // bottom, and bed and water are capped at top-1.
            for (int y = Math.max(bottom + 2, bed - 3); y <= bed; y++)
                write.set(x, y, z, y == bed ? Material.GRAVEL
                        : y < 0 ? Material.DEEPSLATE : Material.STONE);
            for (int y = Math.max(bottom + 2, bed + 1); y <= water; y++)
                write.set(x, y, z, Material.WATER);
            for (int y = Math.max(bottom + 2, water + 1); y <= Math.min(top - 1, water + 3); y++)
                write.set(x, y, z, Material.AIR);
        }
    }
}
