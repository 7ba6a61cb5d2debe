package com.britelor.auronearth;

/** Biome policy for the optional Europe catalog. */
final class EuropeBiomes {
    static boolean active(Terrain terrain) {
        // Either data kind enables the Europe policy when its europe flag is set.
        return terrain.data instanceof TileData data && data.europe
            || terrain.data instanceof HighResolutionData high && high.source.europe;
    }

    /** In combined worlds the Europe policy is decided per location. */
    static boolean activeAt(Terrain terrain, double latitude, double longitude) {
        return terrain.combined() ? TileData.europePolicy(latitude, longitude) : active(terrain);
    }

    /** Regional ocean split for the Europe catalog. */
    static String ocean(Terrain.Column column, double latitude, double longitude, WorldPolish polish) {
        // Depth is the water surface minus the ground.
        boolean deep = column.water() - column.ground() >= polish.deepThreshold();
        if (latitude >= 55) return deep ? "DEEP_COLD_OCEAN" : "COLD_OCEAN";
        // This cold box is checked before the lukewarm one, which it overlaps. For example,
        // latitude 43 and longitude 30 give cold ocean.
        if (latitude >= 40 && latitude <= 47 && longitude >= 27 && longitude <= 42.5) {
            return deep ? "DEEP_COLD_OCEAN" : "COLD_OCEAN";
        }
        if (latitude < 46 && longitude >= -6 && longitude < 37) {
            return deep ? "DEEP_LUKEWARM_OCEAN" : "LUKEWARM_OCEAN";
        }
        return deep ? "DEEP_OCEAN" : "OCEAN";
    }
}
