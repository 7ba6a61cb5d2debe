// Part of the stand-in for Paper 26.2 (not Paper): what placement modifiers see.
package net.minecraft.world.level.levelgen.placement;

import java.util.Optional;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public record PlacementContext(WorldGenLevel level, ChunkGenerator generator, Optional<PlacedFeature> topFeature) {
}
