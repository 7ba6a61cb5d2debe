// Part of the stand-in for Paper 26.2 (not Paper): the overworld's own generator: a plain noise terrain (stone up to
// the noise height sampled at 4-block cell corners, water up to sea level), the surface system's top layers, and no carvers.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class NoiseBasedChunkGenerator extends ChunkGenerator {
    private final Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() { return settings; }

    private NoiseChunk createNoiseChunk(RandomState randomState) { return new NoiseChunk(randomState::terrainHeight); }

    /** As vanilla: the noise chunk is made with the biomes (its climate sampling serves them), then kept for noise and surface. */
    @Override
    public void createBiomes(RandomState randomState, ChunkAccess chunk) {
        chunk.getOrCreateNoiseChunk(c -> createNoiseChunk(randomState));
        super.createBiomes(randomState, chunk);
    }

    @Override
    public void fillFromNoise(RandomState randomState, ChunkAccess chunk) {
        chunk.getOrCreateNoiseChunk(c -> createNoiseChunk(randomState));
        NoiseGeneratorSettings s = settings.value();
        BlockState stone = s.defaultBlock();
        BlockState water = s.defaultFluid();
        int[] corners = new int[25];
        for (int i = 0; i < 25; i++) {
            corners[i] = randomState.terrainHeight(chunk.getPos().getMinBlockX() + i % 5 * 4, chunk.getPos().getMinBlockZ() + i / 5 * 4);
        }
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int height = Math.min(chunk.getMaxY() - 1, interpolate(corners[(z >> 2) * 5 + (x >> 2)],
                        corners[(z >> 2) * 5 + (x >> 2) + 1], corners[((z >> 2) + 1) * 5 + (x >> 2)],
                        corners[((z >> 2) + 1) * 5 + (x >> 2) + 1], x & 3, z & 3));
                for (int y = chunk.getMinY(); y <= height; y++) chunk.setBlockState(x, y, z, stone);
                for (int y = Math.max(chunk.getMinY(), height + 1); y < s.seaLevel(); y++) chunk.setBlockState(x, y, z, water);
            }
        }
    }

    @Override
    public void buildSurface(RandomState randomState, ChunkAccess chunk) {
        NoiseChunk noise = chunk.getOrCreateNoiseChunk(c -> createNoiseChunk(randomState));
        randomState.surfaceSystem().buildSurface(chunk, noise);
    }

    @Override
    public void applyCarvers(RandomState randomState, ChunkAccess chunk) {
        // The stand-in carves no caves.
    }

    @Override
    public int getBaseHeight(int x, int z, Heightmap.Types type, RandomState randomState) {
        int x0 = x & ~3, z0 = z & ~3;
        int height = interpolate(randomState.terrainHeight(x0, z0), randomState.terrainHeight(x0 + 4, z0),
                randomState.terrainHeight(x0, z0 + 4), randomState.terrainHeight(x0 + 4, z0 + 4), x & 3, z & 3);
        boolean floor = type == Heightmap.Types.OCEAN_FLOOR || type == Heightmap.Types.OCEAN_FLOOR_WG;
        return (floor ? height : Math.max(height, settings.value().seaLevel() - 1)) + 1;
    }

    /** The terrain height inside a 4x4 cell from its corner heights (the noise is sampled at cell corners). */
    private static int interpolate(int h00, int h10, int h01, int h11, int dx, int dz) {
        double top = h00 + (h10 - h00) * dx / 4.0;
        double bottom = h01 + (h11 - h01) * dx / 4.0;
        return (int) Math.floor(top + (bottom - top) * dz / 4.0);
    }

    @Override
    public int getSeaLevel() { return settings.value().seaLevel(); }
}
