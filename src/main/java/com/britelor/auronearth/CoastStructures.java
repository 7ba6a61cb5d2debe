package com.britelor.auronearth;

import java.util.Set;

import org.bukkit.util.BoundingBox;

/** Keeps structure starts off the coast line (terrain.structures.avoid-coasts): ocean structures
 need open sea of the minimum depth with no land inside the ocean buffer; land structures keep
 the land buffer from the sea; underground structures pass. Reads terrain samples only. */
final class CoastStructures {
    private static final Set<String> UNDERGROUND = Set.of("mineshaft", "mineshaft_mesa", "stronghold",
            "ancient_city", "trial_chambers", "buried_treasure");
    /** Sample spacing of the scans, in blocks. */
    private static final int STEP = 2;

    private CoastStructures() {}

    static boolean ocean(String structureKey) {
        return structureKey.startsWith("ocean_ruin") || structureKey.startsWith("shipwreck")
                || structureKey.equals("monument") || structureKey.equals("ruined_portal_ocean");
    }

    static boolean allows(Terrain terrain, WorldPolish polish, String structureKey, BoundingBox box) {
        if (!polish.avoidCoasts() || UNDERGROUND.contains(structureKey)) return true;
        boolean ocean = ocean(structureKey);
        int buffer = ocean ? polish.oceanBuffer() : polish.landBuffer();
        int minX = (int) Math.floor(box.getMinX()), maxX = (int) Math.ceil(box.getMaxX());
        int minZ = (int) Math.floor(box.getMinZ()), maxZ = (int) Math.ceil(box.getMaxZ());
        long cells = (long) (maxX - minX + 1 + 2 * buffer) * (maxZ - minZ + 1 + 2 * buffer);
        if (cells < 1 || cells > 1024L * 1024) return false;
        if (!ocean) {
            if (terrain.dryShorePage(minX - buffer, minZ - buffer, maxX + buffer, maxZ + buffer)) return true;
            return !any(terrain, minX - buffer, minZ - buffer, maxX + buffer, maxZ + buffer,
                    (c, x, z) -> sea(terrain, c, x, z));
        }
        // The footprint first: most refusals are shallow or dry starts.
        int depth = polish.oceanMinDepth();
        if (any(terrain, minX, minZ, maxX, maxZ,
                (c, x, z) -> !sea(terrain, c, x, z) || c.water() - c.ground() < depth)) return false;
        return !any(terrain, minX - buffer, minZ - buffer, maxX + buffer, maxZ + buffer,
                (c, x, z) -> !Terrain.wet(c));
    }

    private interface Test { boolean at(Terrain.Column column, int x, int z); }

    /** Whether any sampled column of the area passes the test; edges are always sampled. */
    private static boolean any(Terrain terrain, int minX, int minZ, int maxX, int maxZ, Test test) {
        for (int z = minZ; ; z = Math.min(z + STEP, maxZ)) {
            for (int x = minX; ; x = Math.min(x + STEP, maxX)) {
                if (test.at(terrain.sample(x, z), x, z)) return true;
                if (x == maxX) break;
            }
            if (z == maxZ) break;
        }
        return false;
    }

    /** Open sea, or a marine basin of the data. */
    private static boolean sea(Terrain terrain, Terrain.Column c, int x, int z) {
        return Terrain.wet(c) && c.water() > c.ground() && (c.kind() == 0
                || OceanBiomes.marine(c.kind(), terrain.projection.lat(z), terrain.projection.lon(x)));
    }
}
