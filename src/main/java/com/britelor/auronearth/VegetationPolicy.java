/*
 * Maps biome names to the tree families they may grow and decides whether a family is allowed at a
 * given point, with bamboo further limited to tropical Asia. supplementEligible makes a separate
 * check on cover, climate and the final biome.
 */
package com.britelor.auronearth;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Tree families each biome may plant; listed biomes without families plant none. */
final class VegetationPolicy {
    enum Family { OAK, BIRCH, SPRUCE, DARK_OAK, JUNGLE, ACACIA, MANGROVE, CHERRY, PALE_OAK, AZALEA, BAMBOO, MUSHROOM, UNKNOWN }
    /**
     * Built once in a static block as a map sorted by name, then wrapped read-only; a later add
     * for a biome that is already present replaces its set.
     */
    static final Map<String, Set<Family>> MATRIX; static {
        Map<String, Set<Family>> matrix = new TreeMap<>();
        add(matrix, "PLAINS SUNFLOWER_PLAINS MEADOW WOODED_BADLANDS SWAMP", Family.OAK);
        add(matrix, "FOREST FLOWER_FOREST", Family.OAK, Family.BIRCH);
        add(matrix, "BIRCH_FOREST OLD_GROWTH_BIRCH_FOREST", Family.BIRCH);
        add(matrix, "DARK_FOREST", Family.DARK_OAK, Family.OAK, Family.BIRCH, Family.MUSHROOM);
        add(matrix, "TAIGA OLD_GROWTH_PINE_TAIGA OLD_GROWTH_SPRUCE_TAIGA SNOWY_TAIGA SNOWY_PLAINS GROVE", Family.SPRUCE);
        add(matrix, "WINDSWEPT_FOREST WINDSWEPT_HILLS", Family.OAK, Family.SPRUCE);
        add(matrix, "JUNGLE SPARSE_JUNGLE BAMBOO_JUNGLE", Family.JUNGLE, Family.OAK, Family.BAMBOO);
        add(matrix, "SAVANNA SAVANNA_PLATEAU WINDSWEPT_SAVANNA", Family.ACACIA, Family.OAK);
        add(matrix, "MANGROVE_SWAMP", Family.MANGROVE); add(matrix, "CHERRY_GROVE", Family.CHERRY);
        add(matrix, "PALE_GARDEN", Family.PALE_OAK); add(matrix, "MUSHROOM_FIELDS", Family.MUSHROOM);
        // These biomes get an empty set; allows treats them the same as names that are not listed,
        // but the map still holds them as keys.
        for (String biome : "DESERT BADLANDS ERODED_BADLANDS BEACH SNOWY_BEACH STONY_SHORE RIVER FROZEN_RIVER OCEAN DEEP_OCEAN COLD_OCEAN DEEP_COLD_OCEAN FROZEN_OCEAN DEEP_FROZEN_OCEAN LUKEWARM_OCEAN DEEP_LUKEWARM_OCEAN WARM_OCEAN ICE_SPIKES SNOWY_SLOPES FROZEN_PEAKS JAGGED_PEAKS STONY_PEAKS WINDSWEPT_GRAVELLY_HILLS LUSH_CAVES DRIPSTONE_CAVES DEEP_DARK SULFUR_CAVES".split(" "))
            matrix.put(biome, Set.of());
        MATRIX = Collections.unmodifiableMap(matrix);
    }
    private static void add(Map<String, Set<Family>> matrix, String biomes, Family... families) {
        // Set.of rejects duplicate elements, so passing the same family twice makes class
        // initialisation fail.
        for (String biome : biomes.split(" ")) matrix.put(biome, Set.of(families));
    }
    /**
     * Biome names must match the stored upper-case keys exactly; UNKNOWN appears in no set, so it
     * is never allowed.
     */
    static boolean allows(String biome, Family family, double lat, double lon) {
        return MATRIX.getOrDefault(biome, Set.of()).contains(family)
                && (family != Family.BAMBOO || FullBiomes500.tropicalAsia(lat, lon));
    }
    /** Cover classes 60/61 in a moist climate, inside a forest biome, may get supplemental planting. */
    static boolean supplementEligible(int cover, int climate, String finalBiome) {
        // The biome test is an exact, case-sensitive name match against five forest biomes.
        return (cover == 60 || cover == 61) && CoherentBiomes.moist(climate)
                && Set.of("FOREST", "FLOWER_FOREST", "BIRCH_FOREST", "OLD_GROWTH_BIRCH_FOREST", "DARK_FOREST").contains(finalBiome);
    }
}
