/*
 * For any block, gives the chessboard distance to the nearest river cell up to a radius, and the
 * position of that cell. It builds 32x32 pages on demand with a breadth-first search. distance()
 * and source() both go through page(), which looks pages up in a per-thread cache keyed by page
 * coordinates.
 */
package com.britelor.auronearth;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Capped chessboard distance to river cells.

 Each 32x32 page is expanded by the radius in every direction before distances are solved,
 so distances stay continuous across page boundaries. Each cell also remembers the river
 cell it was reached from. Recent pages are kept per thread.
 */
final class RiverWidthField {
    interface Source { boolean river(int x, int z); }
    private record Page(byte[] distances, short[] sources) {}
    private final int radius; private final Source source;
    private final ThreadLocal<LinkedHashMap<Long, Page>> cache = ThreadLocal.withInitial(
            () -> new LinkedHashMap<>(16, 0.75f, true) {
                @Override protected boolean removeEldestEntry(Map.Entry<Long, Page> eldest) {
                    return size() > 16;
                }
            });

    RiverWidthField(int radius, Source source) { this.radius = radius; this.source = source; }

    int distance(int x, int z) {
        int exact = page(x, z).distances()[Math.floorMod(z, 32) * 32 + Math.floorMod(x, 32)] & 255;
        // Cells beyond the radius, which build() leaves at 127, are reported as 99.
        return exact <= radius ? exact : 99;
    }

    private Page page(int x, int z) {
        int originX = Math.floorDiv(x, 32), originZ = Math.floorDiv(z, 32);
        // Page x goes in the high 32 bits and page z, masked, in the low 32, so negative page
        // coordinates don't collide.
        long key = ((long) originX << 32) ^ (originZ & 0xffffffffL);
        LinkedHashMap<Long, Page> pages = cache.get(); Page existing = pages.get(key);
        if (existing == null) { existing = build(originX * 32, originZ * 32); pages.put(key, existing); }
        return existing;
    }

    /** Packed coordinates of the nearest river cell, or Long.MIN_VALUE when none is within radius. */
    long source(int x, int z) {
        short offset = page(x, z).sources()[Math.floorMod(z, 32) * 32 + Math.floorMod(x, 32)];
        if (offset < 0) return Long.MIN_VALUE;
        // Offsets were stored with the radius added, five bits for x and the rest for z. For
        // example, with radius 4 the stored value 102 decodes to dx 2 and dz -1.
        int dx = (offset & 31) - radius, dz = (offset >>> 5) - radius;
        return ((long) (x + dx) << 32) ^ ((z + dz) & 0xffffffffL);
    }

    private Page build(int ox, int oz) {
        int size = 32 + 2 * radius; byte[] grid = new byte[size * size];
        // 127 marks unreached cells. River cells start at 0 and go into the queue in row-major
        // order.
        Arrays.fill(grid, (byte) 127); int[] queue = new int[grid.length];
        int[] source = new int[grid.length]; Arrays.fill(source, -1); int head = 0, tail = 0;
        for (int z = 0; z < size; z++) for (int x = 0; x < size; x++)
            if (this.source.river(ox + x - radius, oz + z - radius)) {
                int index = z * size + x; grid[index] = 0; source[index] = index; queue[tail++] = index;
            }
        while (head < tail) {
            // Eight neighbours at a step cost of 1 give chessboard distance; expansion stops once
            // the next step would pass the radius.
            int index = queue[head++], x = index % size, z = index / size, next = (grid[index] & 255) + 1;
            if (next > radius) continue;
            for (int dz = -1; dz <= 1; dz++) for (int dx = -1; dx <= 1; dx++) {
                int w = x + dx, v = z + dz; if (w < 0 || v < 0 || w >= size || v >= size) continue;
                int neighbour = v * size + w;
                // A cell is claimed only by a strictly shorter distance, so on ties it keeps the
                // source that reached it first.
                if ((grid[neighbour] & 255) <= next) continue;
                grid[neighbour] = (byte) next; source[neighbour] = source[index]; queue[tail++] = neighbour;
            }
        }
        byte[] trimmed = new byte[1024]; short[] origins = new short[1024]; Arrays.fill(origins, (short) -1);
        for (int z = 0; z < 32; z++) for (int x = 0; x < 32; x++) {
            int input = (z + radius) * size + x + radius, output = z * 32 + x;
            trimmed[output] = grid[input]; int origin = source[input];
            // Stores dx+radius in the low five bits and dz+radius above them, which only
            // round-trips while 2*radius is at most 31.
            if (origin >= 0) origins[output] = (short) ((origin % size - x) | ((origin / size - z) << 5));
        }
        return new Page(trimmed, origins);
    }
}
