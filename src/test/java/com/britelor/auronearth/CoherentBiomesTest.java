/*
 * Checks the climate-band predicates and how CoherentBiomes.select turns a base biome plus a
 * region value into a more specific biome. Every case goes through the at helper, which builds a
 * Global6Mapping.Context. The region value is the second argument to select and picks between
 * variants. The last test samples CoherentBiomes.region over a wide grid. It checks that the field
 * stays in [0, 1], changes little between neighbouring blocks, and spreads close to evenly.
 */
package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CoherentBiomesTest {
    /**
     * Fixes the last three Context arguments (false, 80, 63), so each case varies only the base
     * biome, cover, climate, elevation, latitude and longitude.
     */
    private static Global6Mapping.Context at(String base, int cover, int climate, double elevation, double lat, double lon) {
        return new Global6Mapping.Context(base, cover, climate, elevation, lat, lon, false, 80, 63);
    }

    @Test
    void climateBandsDecideWhichForestsStay() {
        // Cfb and Dfb are temperate and moist; Dfc is boreal; Csa has a dry summer; Aw is tropical.
        assertTrue(CoherentBiomes.temperate(15) && CoherentBiomes.moist(15));
        assertTrue(CoherentBiomes.temperate(26) && CoherentBiomes.moist(26));
        assertFalse(CoherentBiomes.temperate(27));
        assertTrue(CoherentBiomes.temperate(8) && !CoherentBiomes.moist(8));
        assertFalse(CoherentBiomes.temperate(3) || CoherentBiomes.moist(3) || CoherentBiomes.moist(22));
        // The eligibility rules built on the bands: boreal birch falls back, dry-summer flower forest too.
        assertEquals("BIRCH_FOREST", BiomeEligibility.select("BIRCH_FOREST", at("BIRCH_FOREST", 61, 15, 200, 50, 10), .5, 0));
        // Same column as the line above except the climate code, so the birch result depends on
        // the band alone.
        assertEquals("FOREST", BiomeEligibility.select("BIRCH_FOREST", at("BIRCH_FOREST", 61, 27, 200, 50, 10), .5, 0));
        assertEquals("FOREST", BiomeEligibility.select("FLOWER_FOREST", at("FLOWER_FOREST", 61, 8, 200, 40, 10), .5, 0));
        assertTrue(VegetationPolicy.supplementEligible(61, 15, "DARK_FOREST"));
        assertFalse(VegetationPolicy.supplementEligible(61, 8, "DARK_FOREST"));
    }

    @Test
    void broadleafForestFollowsTheRegionField() {
        var europe = at("FOREST", 61, 15, 200, 50, 10);
        // The same column at rising region values walks through ascending bands: .10 gives
        // old-growth birch, .30 birch, .45 plain forest, .55 flower forest and .70 dark forest.
        // Each boundary lies between two neighbouring sample values.
        assertEquals("OLD_GROWTH_BIRCH_FOREST", CoherentBiomes.select(europe, .10, 0));
        assertEquals("BIRCH_FOREST", CoherentBiomes.select(europe, .30, 0));
        assertEquals("FOREST", CoherentBiomes.select(europe, .45, 0));
        assertEquals("FLOWER_FOREST", CoherentBiomes.select(europe, .55, 0));
        assertEquals("DARK_FOREST", CoherentBiomes.select(europe, .70, 0));
        // Outside the temperate band, and under needleleaf cover, the forest stays plain.
        assertEquals("FOREST", CoherentBiomes.select(at("FOREST", 61, 4, 200, 50, 10), .70, 0));
        assertEquals("FOREST", CoherentBiomes.select(at("FOREST", 71, 15, 200, 50, 10), .10, 0));
        // Cherry groves only in the Japanese or European uplands.
        assertEquals("CHERRY_GROVE", CoherentBiomes.select(at("FOREST", 61, 14, 900, 36, 138), .85, 0));
        assertEquals("DARK_FOREST", CoherentBiomes.select(at("FOREST", 61, 14, 900, 36, -100), .85, 0));
    }

    @Test
    void otherFamiliesAndPassThrough() {
        assertEquals("OLD_GROWTH_SPRUCE_TAIGA", CoherentBiomes.select(at("TAIGA", 71, 26, 300, 60, 30), .1, 0));
        assertEquals("OLD_GROWTH_PINE_TAIGA", CoherentBiomes.select(at("TAIGA", 71, 26, 300, 60, 30), .9, 0));
        assertEquals("BAMBOO_JUNGLE", CoherentBiomes.select(at("JUNGLE", 50, 1, 100, 5, 105), .7, 0));
        assertEquals("JUNGLE", CoherentBiomes.select(at("JUNGLE", 50, 1, 100, -5, -60), .7, 0));
        assertEquals("ICE_SPIKES", CoherentBiomes.select(at("SNOWY_PLAINS", 140, 29, 100, 70, 60), .9, 0));
        // A location-specific rule: forest at this latitude, longitude and elevation becomes
        // wooded badlands whatever the region value.
        assertEquals("WOODED_BADLANDS", CoherentBiomes.select(at("FOREST", 61, 7, 900, 37.62, -112.17), .5, 0));
        // Water and shore bases come back unchanged even at region .99, the value most likely to
        // trigger a variant.
        for (String water : new String[]{"DEEP_OCEAN", "FROZEN_RIVER", "BEACH", "STONY_SHORE"})
            assertEquals(water, CoherentBiomes.select(at(water, 61, 15, 0, 50, 10), .99, 0));
        assertEquals("PLAINS", CoherentBiomes.select(at("PLAINS", 20, 15, 100, 50, 10), .99, 0));
    }

    @Test
    void regionFieldIsSmoothAndNearUniform() {
        int high = 0, rare = 0, total = 0;
        // The steps of 97 and 89 give about 825 rows by 899 columns, roughly 741,000 samples. They
        // avoid sampling at one fixed period.
        for (int z = -40000; z < 40000; z += 97) for (int x = -40000; x < 40000; x += 89) {
            double value = CoherentBiomes.region(x, z);
            assertTrue(value >= 0 && value <= 1);
            // A one-block step must move the value by less than .05, which is the smoothness rule.
            assertTrue(Math.abs(value - CoherentBiomes.region(x + 1, z)) < .05);
            if (value > .75) high++;
            if (value > .93) rare++;
            total++;
        }
        // For a uniform field on [0, 1], P(value > .75) = .25 and P(value > .93) = .07. These are
        // the targets, with tolerances of .07 and .04.
        assertEquals(.25, high / (double) total, .07);
        assertEquals(.07, rare / (double) total, .04);
    }
}
