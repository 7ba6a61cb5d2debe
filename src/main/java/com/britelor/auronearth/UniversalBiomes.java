package com.britelor.auronearth;

/**
 * Adjusts a chosen biome for universal generation: cultivated and built-up cover becomes plains,
 * bamboo jungle outside tropical Asia becomes jungle, and dark/pale or old-growth conifer forests
 * fall back to plain forest where the cover does not support them.
 */
final class UniversalBiomes {
    /**
     * Order matters: cultivated cover and class 190 become plains before any other rule, even for
     * bamboo jungle.
     */
    static String select(String local, Global6Mapping.Context pixel, double texture) {
        int cover = pixel.cover(), climate = pixel.climate();
        if (GlobalBiomes.cultivated(cover) || cover == 190) return "PLAINS";
        if (local.equals("BAMBOO_JUNGLE") && !FullBiomes500.tropicalAsia(pixel.lat(), pixel.lon())) return "JUNGLE";
        if (local.equals("DARK_FOREST") || local.equals("PALE_GARDEN")) {
            // Dark forest needs cover 61, a moist temperate climate, latitude 25..60, elevation
            // 0..1200 and texture above .75; anything else becomes forest.
            boolean temperate = cover == 61 && CoherentBiomes.moist(climate) && CoherentBiomes.temperate(climate)
                    && Math.abs(pixel.lat()) >= 25 && Math.abs(pixel.lat()) <= 60
                    && pixel.elevation() >= 0 && pixel.elevation() < 1200;
            return temperate && texture > .75 ? "DARK_FOREST" : "FOREST";
        }
        if ((local.equals("OLD_GROWTH_PINE_TAIGA") || local.equals("OLD_GROWTH_SPRUCE_TAIGA")) && !Global6Mapping.conifer(cover)) return "FOREST";
        return local;
    }
}
