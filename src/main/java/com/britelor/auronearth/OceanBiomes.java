/*
 * Chooses an ocean biome and seabed material for a water column from its latitude, longitude and
 * depth. basin() names the sea by ordered lat/lon boxes, and name() picks a vanilla ocean name
 * from the basin and whether depth reaches the polish threshold. resolve(), biome() and floor()
 * turn that name into a Bukkit biome or a block, while marine() separately decides which columns
 * count as sea.
 */
package com.britelor.auronearth;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Biome;

/** Map-grounded oceans for pure Earth worlds: the biome follows the named
 *  basin and the water depth of the column. */
public final class OceanBiomes {

    private OceanBiomes() {}

    /** The vanilla ocean families used as real Earth marine biomes. */
    public static final List<String> PALETTE = List.of(
            "WARM_OCEAN", "LUKEWARM_OCEAN", "DEEP_LUKEWARM_OCEAN",
            "OCEAN", "DEEP_OCEAN", "COLD_OCEAN", "DEEP_COLD_OCEAN");

    /** True for the sea-level stand placed in named basins. */
    public static boolean marine(int kind, double lat, double lon) {
        // Because && binds tighter than ||, kind 0 is always marine and kind 3 only inside one of
        // the three boxes: kind 3 at lat 40, lon 50 is marine, at lat 40, lon 40 it is not.
        return kind == 0 || kind == 3
                && (lat >= 36 && lat <= 48 && lon >= 46 && lon <= 55      // Caspian
                || lat >= 43 && lat <= 48 && lon >= 58 && lon <= 62       // Aral remnant
                || lat >= 30.9 && lat <= 31.85 && lon >= 35.2 && lon <= 35.7); // Dead Sea
    }

    /** Named marine basins, in classification precedence. */
    public static String basin(double lat, double lon) {
        // First match wins: lat 31.5, lon 35.5 also fits the Mediterranean test but returns Dead
        // Sea, and lat 24, lon 50 returns Persian Gulf before the Arabian Sea test.
        if (lat >= 30.9 && lat <= 31.85 && lon >= 35.2 && lon <= 35.7) return "Dead Sea";
        if (lat >= 43 && lon >= 58 && lon <= 62) return "Aral Sea";
        if (lat >= 36 && lon >= 46 && lon <= 55) return "Caspian";
        if (lat >= 40.7 && lon >= 27 && lon <= 42.5) return "Black Sea";
        if (lat >= 23 && lat <= 30.6 && lon >= 47 && lon <= 57) return "Persian Gulf";
        if (lat >= 12 && lat <= 30.4 && lon >= 32 && lon <= 44) return "Red Sea";
        if (lat >= 30 && lon <= 37) return "Mediterranean";
        if (lat < 26 && lon > 42) return "Arabian Sea / Gulf of Aden / Gulf of Oman";
        return "Temperate sea";
    }

    public static String name(Terrain.Column c, double lat, double lon, WorldPolish polish) {
        // Depth is water level minus ground level; with water 62, ground 30 and a threshold of 30,
        // depth 32 counts as deep.
        boolean deep = c.water() - c.ground() >= polish.deepThreshold();
        return switch (basin(lat, lon)) {
            case "Red Sea", "Persian Gulf", "Arabian Sea / Gulf of Aden / Gulf of Oman" ->
                    "WARM_OCEAN";
            // The Mediterranean and Caspian are split by latitude into cooler and warmer names.
            case "Mediterranean" -> lat >= 38
                    ? (deep ? "DEEP_OCEAN" : "OCEAN")
                    : (deep ? "DEEP_LUKEWARM_OCEAN" : "LUKEWARM_OCEAN");
            case "Caspian" -> lat >= 41
                    ? (deep ? "DEEP_COLD_OCEAN" : "COLD_OCEAN")
                    : (deep ? "DEEP_OCEAN" : "OCEAN");
            case "Black Sea", "Aral Sea" -> deep ? "DEEP_COLD_OCEAN" : "COLD_OCEAN";
            case "Dead Sea" -> deep ? "DEEP_LUKEWARM_OCEAN" : "LUKEWARM_OCEAN";
            default -> deep ? "DEEP_OCEAN" : "OCEAN";
        };
    }

    /**
     * Any unmatched name, including OCEAN itself, falls back to OCEAN.
     */
    public static org.bukkit.block.Biome resolve(String name) {
        return switch (name) {
            case "WARM_OCEAN" -> org.bukkit.block.Biome.WARM_OCEAN;
            case "LUKEWARM_OCEAN" -> org.bukkit.block.Biome.LUKEWARM_OCEAN;
            case "DEEP_LUKEWARM_OCEAN" -> org.bukkit.block.Biome.DEEP_LUKEWARM_OCEAN;
            case "DEEP_OCEAN" -> org.bukkit.block.Biome.DEEP_OCEAN;
            case "COLD_OCEAN" -> org.bukkit.block.Biome.COLD_OCEAN;
            case "DEEP_COLD_OCEAN" -> org.bukkit.block.Biome.DEEP_COLD_OCEAN;
            default -> org.bukkit.block.Biome.OCEAN;
        };
    }

    public static org.bukkit.block.Biome biome(Terrain.Column c, double lat, double lon,
                                               WorldPolish polish) {
        return resolve(name(c, lat, lon, polish));
    }

    /** Seabed material per sea: warm and lukewarm seas sand, the others gravel. */
    public static Material floor(Terrain.Column c, double lat, double lon, WorldPolish polish) {
        String o = name(c, lat, lon, polish);
        // Only the two shallow names give sand; DEEP_LUKEWARM_OCEAN and every other name give
        // gravel.
        return o.equals("WARM_OCEAN") || o.equals("LUKEWARM_OCEAN")
                ? Material.SAND : Material.GRAVEL;
    }
}
