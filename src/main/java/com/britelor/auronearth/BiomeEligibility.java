/*
 * Filters a proposed biome name against cover, climate, latitude and elevation, returning a
 * substitute where the base is not allowed. select runs its rules in a fixed order and the first
 * match returns. Cultivated cover (per GlobalBiomes) or cover 190 becomes plains, water and shore
 * biomes pass through, and cover 170 becomes a swamp. Badlands are granted only near a site found
 * by reference, and the later checks narrow birch, flower, old-growth spruce, cherry and dark
 * forest.
 */
package com.britelor.auronearth;

import java.util.List;

/** Restricts rare biomes to the covers and climates that support them. */
final class BiomeEligibility {

    /** Additional badlands reference sites. */
    static final List<Global6Mapping.Candidate> EXTRA = List.of(
            new Global6Mapping.Candidate("Theodore-Roosevelt", 47.10, -103.50, 0.30, 0.30),
            new Global6Mapping.Candidate("McInnis", 39.10, -108.80, 0.18, 0.25),
            new Global6Mapping.Candidate("Dinosaur-Alberta", 50.76, -111.50, 0.16, 0.25),
            new Global6Mapping.Candidate("Jaramillo", -47.65, -67.99, 0.16, 0.25));

    /**
     * Global6Mapping candidates are checked first, then each extra site as an ellipse with
     * half-widths dx in longitude and dy in latitude, widened by roughness. E.g. at roughness 0 a
     * point 0.15° east of the McInnis centre scores 0.69, which is under 1, so it matches.
     */
    static String reference(double lat, double lon, double roughness) {
        String base = Global6Mapping.candidate(lat, lon, roughness);
        if (base != null) return base;
        for (Global6Mapping.Candidate candidate : EXTRA) {
            double dx = (lon - candidate.lon()) / candidate.dx();
            double dy = (lat - candidate.lat()) / candidate.dy();
            if (dx * dx + dy * dy < 1 + 0.12 * roughness) return candidate.name();
        }
        return null;
    }

    /** Returns the permitted biome. */
    static String select(String base, Global6Mapping.Context context,
            double variant, double roughness) {
        int cover = context.cover();
        int climate = context.climate();
        double absLat = Math.abs(context.lat());
        if (GlobalBiomes.cultivated(cover) || cover == 190) return "PLAINS";
        if (base.contains("OCEAN") || base.contains("RIVER") || base.contains("BEACH")
                || base.equals("STONY_SHORE")) return base;
        if (cover == 170) return absLat <= 35 && context.elevation() <= 50
                ? "MANGROVE_SWAMP" : "SWAMP";
        // Wetlands, permanent ice and climate 30 keep their base biome.
        if (GlobalBiomes.wetland(cover) || cover == 220 || climate == 30) return base;

        // Reference sites count only for climates 4–9.
        String reviewed = climate >= 4 && climate <= 9
                ? reference(context.lat(), context.lon(), roughness) : null;
        boolean barren = (cover >= 150 && cover <= 153)
                || (cover >= 200 && cover <= 202);
        boolean dryTree = cover == 100 || cover == 110 || (cover >= 50 && cover <= 69);
        // Badlands need a reference site plus barren or dry-tree cover; eroded badlands also need
        // 600 m elevation, ground more than 8 blocks above sea and roughness above 0.05.
        if (reviewed != null && (barren || dryTree)) {
            if (dryTree) return "WOODED_BADLANDS";
            // Only the Bryce and Yuanmou references may erode.
            boolean fluvial = reviewed.equals("Bryce") || reviewed.equals("Yuanmou");
            return fluvial && context.elevation() >= 600
                    && context.ground() > context.sea() + 8 && roughness > 0.05
                    ? "ERODED_BADLANDS" : "BADLANDS";
        }
        if (Global6Mapping.badlands(base)) {
            // Badlands outside a reference site are re-selected from cover and climate.
            return GlobalBiomes.selectSmart(cover, climate, context.mountain(),
                    context.elevation(), context.lat(), true, roughness);
        }

        // Birch and flower forests need broadleaf cover in a temperate band.
        boolean reviewedBirchland = cover >= 60 && cover <= 62;
        if ((base.equals("BIRCH_FOREST") || base.equals("OLD_GROWTH_BIRCH_FOREST"))
                && (!reviewedBirchland || !CoherentBiomes.temperate(climate)
                        || absLat < 25 || absLat > 66)) return "FOREST";
        // Old-growth birch that passed the first check still needs cover 61 and a moist climate,
        // or it drops to plain birch forest.
        if (base.equals("OLD_GROWTH_BIRCH_FOREST") && (cover != 61
                || !CoherentBiomes.moist(climate))) return "BIRCH_FOREST";
        if (base.equals("FLOWER_FOREST") && (!reviewedBirchland
                || !CoherentBiomes.moist(climate))) return "FOREST";
        if (base.equals("OLD_GROWTH_SPRUCE_TAIGA") && cover != 71 && cover != 81) {
            return Global6Mapping.conifer(cover) ? "TAIGA" : "FOREST";
        }
        // At 45° latitude the snowline is 2700 m, so cherry groves are allowed from 600 m up to,
        // but not including, 2050 m.
        if (base.equals("CHERRY_GROVE")
                && (!CoherentBiomes.temperate(climate) || absLat < 20 || absLat > 66
                || context.elevation() < 600
                || context.elevation() >= AlpineTerrain.snowline(context.lat()) - 650
                || (!Global6Mapping.broadleaf(cover)
                && (cover < 110 || cover > 140)))) return "MEADOW";
        // Only a small share of dark forest becomes pale garden.
        if (base.equals("DARK_FOREST") && variant > 0.93) return "PALE_GARDEN";
        return base;
    }

}
