/*
 * Checks how lake beds are shaped on a round fixture lake. Every lake column stays between 3 and
 * MAX_DEPTH deep, depth grows from shore to centre, and a second terrain built on another thread
 * gives identical depths. Other tests cover the freshwater test for a column kind and position,
 * floor material and plant choice by depth, and when bind attaches a FreshwaterLakes to a terrain
 * from the style setting or a saved signature marker.
 */
package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class FreshwaterLakesTest {
    private static final int RADIUS = 40;

    /** A round lake 80 blocks across at 250 m, in land at 300 m. */
    private static Terrain lake() {
        // Columns inside the radius are kind 3 with a 250 value in the third field, and outside
        // they are kind 4 land; both carry 300 in the first field.
        Terrain terrain = GeoFixture.terrain((x, z) -> x * x + z * z < RADIUS * RADIUS
                ? new GeoData.Sample(300, 3, 250, 0) : new GeoData.Sample(300, 4, 0, 0));
        // Lakes must be attached before any sampling, or columns keep the flat river-depth floor.
        terrain.lakes = new FreshwaterLakes(terrain);
        return terrain;
    }

    private static int[] depths(Terrain terrain) {
        // The grid is 80 by 80 with row index (z + 40) * 80 + x + 40; -1 marks a column the lakes
        // do not claim.
        int[] depths = new int[RADIUS * 2 * RADIUS * 2];
        for (int z = -RADIUS; z < RADIUS; z++) for (int x = -RADIUS; x < RADIUS; x++) {
            Terrain.Column column = terrain.sample(x, z);
            depths[(z + RADIUS) * RADIUS * 2 + x + RADIUS] = terrain.lakes.at(column, x, z)
                    ? column.water() - column.ground() : -1;
        }
        return depths;
    }

    private static double meanDepth(Terrain terrain, int from, int to) {
        double sum = 0; int count = 0;
        for (int z = -RADIUS; z < RADIUS; z++) for (int x = -RADIUS; x < RADIUS; x++) {
            // Only columns at distance [from, to) from the centre count; every ring used here lies
            // inside the 40-block lake, so count is never zero.
            double r = Math.sqrt(x * x + z * z);
            if (r < from || r >= to) continue;
            Terrain.Column column = terrain.sample(x, z);
            sum += column.water() - column.ground(); count++;
        }
        return sum / count;
    }

    @Test
    void bedIsAtMostFourteenDeepAndFallsAwayFromTheShore() throws Exception {
        Terrain terrain = lake();
        int[] depths = depths(terrain);
        int lakeColumns = 0;
        for (int depth : depths) if (depth >= 0) {
            lakeColumns++;
            assertTrue(depth >= 3 && depth <= FreshwaterLakes.MAX_DEPTH, "depth " + depth);
        }
        // A radius-40 disc holds about 3.14 * 1600 ≈ 5027 columns, so more than 4000 must be lake.
        assertTrue(lakeColumns > 4000);
        // Index 40 * 80 + 79 is column x = 39, z = 0, the last lake column on the east shore.
        assertEquals(3, depths[RADIUS * RADIUS * 2 + RADIUS + RADIUS - 1], "the shore column keeps the river-depth floor");
        assertTrue(terrain.sample(0, 0).water() - terrain.sample(0, 0).ground() >= 13);
        // The rings are 35..40 for the shore, 28..33 for the middle and 0..26 for the deep centre;
        // the gaps keep the rings apart.
        double shore = meanDepth(terrain, 35, 40), middle = meanDepth(terrain, 28, 33), deep = meanDepth(terrain, 0, 26);
        assertTrue(shore < middle && middle < deep, shore + " " + middle + " " + deep);
        // Another terrain on another thread reads the same bed.
        assertArrayEquals(depths, CompletableFuture.supplyAsync(() -> depths(lake())).get());
        // Land is no lake, and without natural lakes the bed is the flat river-depth floor.
        assertFalse(terrain.lakes.at(terrain.sample(RADIUS + 5, 0), RADIUS + 5, 0));
        // This terrain never gets a FreshwaterLakes, so every column keeps depth 3.
        Terrain flat = GeoFixture.terrain((x, z) -> new GeoData.Sample(300, 3, 250, 0));
        assertEquals(3, flat.sample(0, 0).water() - flat.sample(0, 0).ground());
    }

    @Test
    void marineBasinsAndRiversAreNotFreshwater() {
        assertTrue(FreshwaterLakes.freshwater(3, 0, 0));
        // The same kind is rejected at the position given as 42, 50.
        assertFalse(FreshwaterLakes.freshwater(3, 42, 50), "Caspian");
        // Kind 2 is a river and is never freshwater.
        assertFalse(FreshwaterLakes.freshwater(2, 0, 0));
    }

    @Test
    void floorAndPlantsFollowDepth() {
        Set<Material> floors = Set.of(Material.SAND, Material.GRAVEL, Material.CLAY, Material.STONE);
        boolean seagrass = false, tall = false;
        for (int x = 0; x < 400; x++) {
            // Across 400 x positions, every depth from 1 to 14 yields one of the four floor
            // blocks.
            for (int depth = 1; depth <= 14; depth++) assertTrue(floors.contains(FreshwaterLakes.material(x, 7, depth)));
            assertNotEquals(Material.CLAY, FreshwaterLakes.material(x, 7, 2), "shallow margins are sand or gravel");
            // Plants are absent at depth 1 and at depth 12; depth 5 must give both plain and tall
            // seagrass somewhere along x.
            assertEquals(0, FreshwaterLakes.plants(x, 7, 1, 42));
            assertEquals(0, FreshwaterLakes.plants(x, 7, 12, 42));
            assertNotEquals(2, FreshwaterLakes.plants(x, 7, 2, 42), "tall seagrass needs more water");
            seagrass |= FreshwaterLakes.plants(x, 7, 5, 42) == 1;
            tall |= FreshwaterLakes.plants(x, 7, 5, 42) == 2;
        }
        assertTrue(seagrass && tall);
    }

    @Test
    void bindFollowsTheSavedMarkerOrTheStyle() throws Exception {
        Terrain terrain = GeoFixture.terrain((x, z) -> new GeoData.Sample(300, 4, 0, 0));
        YamlConfiguration config = new YamlConfiguration();
        // A null saved signature is a new world, so the default style current leaves lakes unset.
        FreshwaterLakes.bind(terrain, config, null);
        assertNull(terrain.lakes, "current is the default");
        config.set("terrain.lakes.style", "natural500");
        FreshwaterLakes.bind(terrain, config, null);
        assertNotNull(terrain.lakes);
        // A saved world whose signature lacks SIGNATURE keeps flat lakes even when natural500 is
        // configured.
        FreshwaterLakes.bind(terrain, config, "|height-style-v1|earthmofte|25.0|50.0|");
        assertNull(terrain.lakes, "a saved world without the marker keeps flat lakes");
        config.set("terrain.lakes.style", "current");
        // The saved marker turns lakes on even when the configured style is current.
        FreshwaterLakes.bind(terrain, config, "|x|" + FreshwaterLakes.SIGNATURE);
        assertNotNull(terrain.lakes);
        config.set("terrain.lakes.style", "deep");
        // Validation rejects any other style with this exact message.
        assertEquals("terrain.lakes.style must be current or natural500",
                assertThrows(IllegalArgumentException.class, () -> FreshwaterLakes.validate(config)).getMessage());
    }
}
