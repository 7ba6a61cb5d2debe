package com.britelor.auronearth;

/** Coherent (policy 8+) biome variants: one smooth, seed-independent region field chooses
 variants, so rare biomes form broad contiguous patches instead of per-seed speckle.
 Climates are the atlas' Köppen classes 1 Af .. 30 EF. */
final class CoherentBiomes {
    private CoherentBiomes() {}

    /** C climates and the warm and cool-summer D climates; boreal and polar excluded. */
    static boolean temperate(int climate) {
        return climate >= 8 && climate <= 28 && !GlobalBiomes.boreal(climate);
    }

    /** Climates without a dry season: Af, Cf* and Df*. */
    static boolean moist(int climate) {
        return climate == 1 || climate >= 14 && climate <= 16 || climate >= 25 && climate <= 28;
    }

    /** Low-frequency field in [0, 1], roughly uniform, the same for every world. */
    static double region(int x, int z) {
        double field = .65 * Terrain.noise(x / 256d, .5, z / 256d, 0x636f686572L)
                + .35 * Terrain.noise(x / 96d, 1.5, z / 96d, 0x636f686573L);
        // The sum is near-normal (sd ~0.224); a logistic maps it close to uniform.
        return 1 / (1 + Math.exp(-7.6 * field));
    }

    /** Counterpart of Global6Mapping.select driven by the region field; unmatched cases keep the base. */
    static String select(Global6Mapping.Context ctx, double region, double noise) {
        String b = ctx.base();
        int c = ctx.cover(), climate = ctx.climate();
        double a = Math.abs(ctx.lat());
        if (b.contains("OCEAN") || b.contains("RIVER") || b.contains("BEACH") || b.equals("STONY_SHORE")) return b;
        if (GlobalBiomes.cultivated(c) || c == 190 || GlobalBiomes.wetland(c) || b.equals("SWAMP")
                || b.equals("MANGROVE_SWAMP")) return b;
        String site = climate >= 4 && climate <= 9 ? Global6Mapping.candidate(ctx.lat(), ctx.lon(), noise) : null;
        if (c != 220 && climate != 30 && site != null) {
            boolean trees = c == 100 || c == 110 || c >= 120 && c <= 122 || c == 151 || Global6Mapping.broadleaf(c);
            if (trees) return "WOODED_BADLANDS";
            boolean western = ctx.mountain() || site.equals("Badlands-NP") || site.equals("Bryce") || site.equals("Yuanmou");
            if (c >= 150 && c <= 153 || c >= 200 && c <= 202)
                return western && ctx.elevation() >= 600 && ctx.ground() > ctx.sea() + 8 && noise > .05
                        ? "ERODED_BADLANDS" : "BADLANDS";
        }
        switch (b) {
            case "SNOWY_PLAINS": return !ctx.mountain() && region > .8 ? "ICE_SPIKES" : b;
            case "JUNGLE", "SPARSE_JUNGLE":
                return FullBiomes500.tropicalAsia(ctx.lat(), ctx.lon()) && ctx.lat() >= -10 && ctx.lon() <= 130
                        && region > .6 ? "BAMBOO_JUNGLE" : b;
            case "TAIGA":
                if (ctx.mountain() && ctx.elevation() >= AlpineTerrain.snowline(ctx.lat()) - 650) return "GROVE";
                return region < .2 ? "OLD_GROWTH_SPRUCE_TAIGA" : region > .8 ? "OLD_GROWTH_PINE_TAIGA"
                        : ctx.mountain() && noise > .4 ? "WINDSWEPT_FOREST" : b;
            case "FOREST", "FLOWER_FOREST": {
                if (!Global6Mapping.broadleaf(c)) return "FOREST";
                boolean band = temperate(climate) && a >= 25 && a <= 66;
                boolean birchland = band && c >= 60 && c <= 62 && climate >= 14;
                if (band && region > .8 && ctx.elevation() >= 700
                        && ctx.elevation() < AlpineTerrain.snowline(ctx.lat()) - 650
                        && (ctx.lon() >= 125 && ctx.lon() <= 145 || ctx.lon() >= -15 && ctx.lon() <= 45))
                    return "CHERRY_GROVE";
                // Dark forest takes the high end of the field; policy < 10 turns its interior pale.
                if (band && region > .62) return "DARK_FOREST";
                if (birchland && region < .15) return "OLD_GROWTH_BIRCH_FOREST";
                if (birchland && region < .35) return "BIRCH_FOREST";
                if (band && c >= 60 && c <= 62 && region > .5) return "FLOWER_FOREST";
                return "FOREST";
            }
            case "SAVANNA":
                return ctx.mountain() ? "WINDSWEPT_SAVANNA" : ctx.elevation() >= 600 && region > .55 ? "SAVANNA_PLATEAU" : b;
            case "PLAINS", "SUNFLOWER_PLAINS":
                if (!ctx.mountain() && c == 130 && FullBiomes500.existingIslandRegion(ctx.lat(), ctx.lon())
                        && region > .8) return "MUSHROOM_FIELDS";
                if (ctx.mountain() && ctx.elevation() > 500) return "WINDSWEPT_HILLS";
                return region > .62 ? "SUNFLOWER_PLAINS" : "PLAINS";
            default: return b;
        }
    }
}
