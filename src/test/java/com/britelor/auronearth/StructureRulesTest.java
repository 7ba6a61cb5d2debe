/*
 * Checks village placement and river protection against a fixture: a kind-2 river at x = 0..3,
 * level land at 100 east of it, and ground rising 200 per block from x = 400.
 */
package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.util.BoundingBox;
import org.junit.jupiter.api.Test;

/** Job 24's village and river rules (the coast rule: CoastStructuresTest). */
class StructureRulesTest {
    /** A river (kind 2) along x = 0..3, level land east of it, a steep slope from x = 400. */
    private static final Terrain LAND = GeoFixture.terrain((x, z) -> x >= 0 && x <= 3 ? new GeoData.Sample(100, 2, 0, 0)
            : new GeoData.Sample(100 + Math.max(0, x - 400) * 200.0, 4, 0, 0));

    /**
     * Boxes span z = -10..10 and y from 20 up to maxY.
     */
    private static BoundingBox box(int minX, int maxX, int maxY) { return new BoundingBox(minX, 20, -10, maxX, maxY, 10); }

    @Test
    void flatOnlyVillagesNeedDryLevelGround() {
        // Ground rises more than 2 blocks between x = 400 and 440, so that span counts as steep.
        assertTrue(LAND.sample(440, 0).ground() - LAND.sample(400, 0).ground() > 2);
        VillagePlacement flat = new VillagePlacement(true, 2);
        assertTrue(flat.allows(LAND, "village_plains", box(100, 140, 90)));
        assertFalse(flat.allows(LAND, "village_plains", box(390, 440, 90)), "steep");
        // The box from -10 to 20 covers the river columns.
        assertFalse(flat.allows(LAND, "village_desert", box(-10, 20, 90)), "river");
        // The rule applies only to village structures.
        assertTrue(flat.allows(LAND, "pillager_outpost", box(390, 440, 90)), "not a village");
        assertTrue(new VillagePlacement(false, 2).allows(LAND, "village_plains", box(390, 440, 90)));
    }

    @Test
    void riverProtectionKeepsStartsOutOfChannelsAndTheirBuffer() {
        // bed is the ground height at a river column.
        int bed = LAND.sample(1, 0).ground();
        RiverProtection guard = new RiverProtection(true, 6);
        assertFalse(guard.allows(LAND, box(-10, 1, bed + 20)), "over the channel");
        // The channel ends at x = 3 and the buffer is 6 blocks, so a box starting at 8 is refused
        // and one starting at 10 is allowed.
        assertFalse(guard.allows(LAND, box(8, 30, bed + 20)), "within the buffer");
        assertTrue(guard.allows(LAND, box(10, 30, bed + 20)));
        // A box that tops out 5 below the bed is allowed even over the channel.
        assertTrue(guard.allows(LAND, box(-10, 10, bed - 5)), "deep below the bed");
        assertTrue(new RiverProtection(false, 6).allows(LAND, box(-10, 10, bed + 20)));
    }
}
