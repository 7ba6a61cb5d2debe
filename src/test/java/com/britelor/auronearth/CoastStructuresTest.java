package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;

class CoastStructuresTest {
    /** Deep sea (-900 m) west of x = -20, a shallow shelf (-150 m) up to the coast at x = 0, land east. */
    private static final Terrain COAST = GeoFixture.terrain((x, z) -> x < -20 ? new GeoData.Sample(-900, 0, 0, 0)
            : x < 0 ? new GeoData.Sample(-150, 0, 0, 0) : new GeoData.Sample(200, 4, 0, 0));
    private static final WorldPolish GUARD = new WorldPolish("regional", 30, true, 48, 64, 12);

    private static boolean allows(WorldPolish polish, String key, int minX, int maxX) {
        return CoastStructures.allows(COAST, polish, key, new BoundingBox(minX, 40, -20, maxX, 70, 20));
    }

    @Test
    void coastSettingsRefuseStartsNearTheShore() {
        assertTrue(COAST.sample(-200, 0).water() - COAST.sample(-200, 0).ground() >= 12);
        assertTrue(COAST.sample(-10, 0).water() - COAST.sample(-10, 0).ground() < 12);
        // Ocean structures: open deep water away from land passes; shallow water or land in the buffer does not.
        assertTrue(allows(GUARD, "monument", -300, -240));
        assertFalse(allows(GUARD, "ocean_ruin_cold", -15, -5), "shallow shelf");
        assertFalse(allows(GUARD, "shipwreck", -60, -30), "land within the ocean buffer");
        assertFalse(allows(GUARD, "ocean_ruin_warm", -40, 10), "footprint reaches land");
        // Land structures keep the land buffer from the sea.
        assertFalse(allows(GUARD, "village_plains", 10, 30));
        assertTrue(allows(GUARD, "village_plains", 200, 230));
        assertFalse(allows(GUARD, "desert_pyramid", -30, -10), "standing in the sea");
        // Underground structures pass anywhere; without the coast guard everything passes.
        assertTrue(allows(GUARD, "mineshaft", -10, 10));
        assertTrue(allows(GUARD, "trial_chambers", -60, -30));
        WorldPolish open = new WorldPolish("regional", 30, false, 48, 64, 12);
        assertTrue(allows(open, "village_plains", 10, 30));
        assertTrue(allows(open, "ocean_ruin_cold", -15, -5));
    }
}
