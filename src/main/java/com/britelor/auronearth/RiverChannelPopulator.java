/*
 * Bukkit populator that rewrites river water in each chunk through the LimitedRegion. Universal
 * terrain goes only through MappedWaterSurface. Other terrain may first have its caves sealed, and
 * then RiverProtection rewrites its channel columns.
 */
package com.britelor.auronearth;

import java.util.Random;

import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.LimitedRegion;
import org.bukkit.generator.WorldInfo;

/** Rewrites river channels in each populated chunk. */
public final class RiverChannelPopulator extends BlockPopulator {
    private final Terrain terrain;
    private final RiverProtection protection;
    private final boolean modernCaves;
    public RiverChannelPopulator(Terrain terrain, RiverProtection protection) {
        // Modern cave sealing is off unless requested.
        this(terrain, protection, false);
    }
    public RiverChannelPopulator(Terrain terrain, RiverProtection protection,
                                 boolean modernCaves) {
        this.terrain = terrain;
        this.protection = protection;
        this.modernCaves = modernCaves;
    }

    @Override
    public void populate(WorldInfo info, Random random, int cx, int cz,
                         LimitedRegion region) {
        if (terrain.universal) {
            MappedWaterSurface.restore(terrain, cx, cz, info.getMinHeight(), info.getMaxHeight(),
                    region::getType, region::setType);
            // The early return means neither cave sealing nor the channel restore runs for
            // universal terrain.
            return;
        }
        if (modernCaves) {
            RiverCaveSeal.restore(terrain, protection, cx, cz, info.getMinHeight(), info.getMaxHeight(),
                    region::getType, region::setType);
        }
        // Runs after cave sealing, so where the two touch the same blocks, its bed, water and air
        // are written last.
        protection.restore(terrain, cx, cz, info.getMinHeight(), info.getMaxHeight(),
                region::setType);
    }
}
