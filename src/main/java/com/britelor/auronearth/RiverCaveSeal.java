/*
 * Seals cave gaps around river beds in one chunk in two passes. The first pass finds, for each
 * chunk cell, the highest bed of any wet river column within a square border. The second pass
 * fills gaps in a band around that bed with stone. The caller supplies block reads through Reader
 * and writes through RiverProtection.Writer.
 */
package com.britelor.auronearth;

import java.util.Arrays;

import org.bukkit.Material;

/** Fills open gaps just below nearby river beds with stone.

 Every column within the buffer of a river is anchored to the highest nearby river bed;
 gaps from five blocks below to eight blocks above that bed, and under the column's own
 ground, are sealed.
 */
final class RiverCaveSeal {
    static void restore(Terrain terrain, RiverProtection protection, int cx, int cz,
                        int bottom, int top, Reader reader, RiverProtection.Writer writer) {
        if (protection == null || !protection.enabled()) return;
        // The border is at most six blocks; with a buffer of 0, each bed reaches only its own
        // cell.
        int border = Math.min(6, protection.buffer());
        int originX = cx * 16;
        int originZ = cz * 16;
        // A cheap reject over the chunk grown by the border, done before any column is sampled.
        if (!terrain.mightContainRiver(originX - border, originZ - border,
                originX + 15 + border, originZ + 15 + border)) return;
        int[] maximum = new int[256];
        Arrays.fill(maximum, Integer.MIN_VALUE);
        for (int z = -border; z < 16 + border; z++)
            for (int x = -border; x < 16 + border; x++) {
                Terrain.Column column = terrain.sample(originX + x, originZ + z);
                if (!column.covered() || column.kind() != 2 || column.water() <= column.ground()) continue;
                for (int zz = Math.max(0, z - border); zz <= Math.min(15, z + border); zz++)
                    for (int xx = Math.max(0, x - border); xx <= Math.min(15, x + border); xx++) {
                        int index = zz * 16 + xx;
                        // Each bed spreads its ground height to every chunk cell inside its border
                        // square, clipped to the chunk, and each cell keeps the highest value.
                        maximum[index] = Math.max(maximum[index], column.ground());
                    }
            }
        for (int z = 0; z < 16; z++)
            for (int x = 0; x < 16; x++) {
                int anchor = maximum[z * 16 + x];
                if (anchor == Integer.MIN_VALUE) continue;
                Terrain.Column column = terrain.sample(originX + x, originZ + z);
                if (!column.covered() || column.kind() == 0 || column.kind() == 3) continue;
                // For example, anchor 62 and ground 70 fill y 57 to 69. The band never reaches the
                // column's own ground block or the top of the world, and starts at least two
                // blocks above the bottom.
                int ceiling = Math.min(top - 1, Math.min(column.ground() - 1, anchor + 8));
                for (int y = Math.max(bottom + 2, anchor - 5); y <= ceiling; y++)
                    if (MappedWaterSurface.gap(reader.get(originX + x, y, originZ + z)))
                        writer.set(originX + x, y, originZ + z, y < 0 ? Material.DEEPSLATE
                                : Material.STONE);
            }
    }

    @FunctionalInterface interface Reader { Material get(int x, int y, int z); }
}
