/*
 * Replaces a Bukkit custom world's biome source with a subclass that calls the world's
 * BiomeProvider directly for each quart position and never uses the climate sampler. install runs
 * on the main thread during world init, before any chunk is loaded. It accepts only a provider
 * class nested in EarthGenerator that does not override the BiomeParameterPoint overload of
 * getBiome. It then swaps the biomeSource field on the chunk generator and on its delegate, if
 * there is one. It also swaps the field on the structure generator state while that state still
 * holds the original source. If a reflective write fails, the writes already made are restored.
 * verify compares the original and the replacement at given quart points.
 */
package com.britelor.auronearth;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.CraftBiome;
import org.bukkit.craftbukkit.generator.CustomChunkGenerator;
import org.bukkit.craftbukkit.generator.CustomWorldChunkManager;
import org.bukkit.generator.BiomeParameterPoint;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.WorldInfo;

/** One null check plus real Bukkit BiomeProvider; no BiomeParameterPoint and no map cache. */
final class NativeEarthBiomeSource extends CustomWorldChunkManager {
    private final WorldInfo info;
    private final BiomeProvider provider;
    /**
     * Kept so verify can ask the replaced source what it would have returned.
     */
    private final CustomWorldChunkManager original;

    private NativeEarthBiomeSource(WorldInfo info, BiomeProvider provider, CustomWorldChunkManager original) {
        // Passing the original's vanillaBiomeSource builds the super state from the same inputs
        // the original uses.
        super(info, provider, original.vanillaBiomeSource);
        this.info = info;
        this.provider = provider;
        this.original = original;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler ignored) {
        // Quart coordinates become block coordinates at four blocks per quart, so quart (3, 16,
        // -2) asks the provider for block (12, 64, -8).
        var biome = provider.getBiome(info, QuartPos.toBlock(quartX), QuartPos.toBlock(quartY), QuartPos.toBlock(quartZ));
        var holder = CraftBiome.bukkitToMinecraftHolder(biome);
        // A biome with no registry holder stops generation here instead of handing back null.
        if (holder == null) throw new IllegalArgumentException("Cannot set AuronEarth biome to " + biome);
        return holder;
    }

    /**
     * Opens a private server field by name so it can be read and written reflectively.
     */
    private static Field field(Class<?> owner, String name) throws ReflectiveOperationException {
        Field found = owner.getDeclaredField(name);
        found.setAccessible(true);
        return found;
    }

    /**
     * One field write to apply, with the value to put back if a later write fails.
     */
    private record Change(Field field, Object owner, Object previous) {}

    static boolean install(World world, EarthGenerator generator) throws ReflectiveOperationException {
        if (!Bukkit.isPrimaryThread()) throw new IllegalStateException("Biome adapter must install during main-thread WorldInit");
        // Only this exact Minecraft version string is accepted, because every private field below
        // is looked up by name.
        if (!Bukkit.getMinecraftVersion().equals("26.2")) throw new IllegalStateException("unsupported version " + Bukkit.getMinecraftVersion());
        // Installation must come before any chunk is loaded; a single loaded chunk aborts it.
        if (world.getLoadedChunks().length != 0) throw new IllegalStateException("WorldInit already has loaded chunks: " + world.getLoadedChunks().length);
        var level = ((CraftWorld) world).getHandle();
        ServerChunkCache cache = level.getChunkSource();
        var vanillaGenerator = cache.getGenerator();
        BiomeSource current = vanillaGenerator.getBiomeSource();
        // A second call on the same world does nothing and reports success.
        if (current instanceof NativeEarthBiomeSource) return true;
        if (!(current instanceof CustomWorldChunkManager original)) throw new IllegalStateException("Unexpected source " + current.getClass().getName());
        WorldInfo info = (WorldInfo) field(CustomWorldChunkManager.class, "worldInfo").get(original);
        BiomeProvider provider = (BiomeProvider) field(CustomWorldChunkManager.class, "biomeProvider").get(original);
        // The provider must be a class nested in EarthGenerator; every other provider class is
        // rejected.
        if (provider.getClass().getEnclosingClass() != EarthGenerator.class) {
            throw new IllegalStateException("Foreign provider " + provider.getClass().getName());
        }
        // getMethod resolves the most specific public implementation. If that is not
        // BiomeProvider's own method, the provider overrides the climate-point overload, which
        // this source never calls.
        if (provider.getClass().getMethod("getBiome", WorldInfo.class, int.class, int.class, int.class, BiomeParameterPoint.class)
                .getDeclaringClass() != BiomeProvider.class) {
            throw new IllegalStateException("Provider uses climate point");
        }
        var replacement = new NativeEarthBiomeSource(info, provider, original);
        // The replacement must report the same palette as the original before any field is
        // swapped.
        if (!replacement.possibleBiomes().equals(original.possibleBiomes())) throw new IllegalStateException("Biome palette mismatch");
        Field generatorField = field(ChunkGenerator.class, "biomeSource");
        List<Change> changes = new ArrayList<>();
        changes.add(new Change(generatorField, vanillaGenerator, generatorField.get(vanillaGenerator)));
        // CustomChunkGenerator wraps a delegate generator that has its own biomeSource field, so
        // both references are replaced.
        if (vanillaGenerator instanceof CustomChunkGenerator custom) {
            var delegate = custom.getDelegate();
            changes.add(new Change(generatorField, delegate, generatorField.get(delegate)));
        }
        ChunkGeneratorStructureState states = cache.getGeneratorState();
        Field stateField = field(ChunkGeneratorStructureState.class, "biomeSource");
        // started and empty are read only for the log line.
        boolean started = field(ChunkGeneratorStructureState.class, "hasGeneratedPositions").getBoolean(states);
        boolean empty = ((Map<?, ?>) field(ChunkGeneratorStructureState.class, "ringPositions").get(states)).isEmpty();
        // The structure state is swapped only when it holds the original object itself; any other
        // source is left in place and logged as different.
        boolean exactStateFastPath = stateField.get(states) == original;
        if (exactStateFastPath) {
            changes.add(new Change(stateField, states, original));
        }
        Bukkit.getLogger().info("[AuronEarth] Native structure biome lookup="
                + (exactStateFastPath ? "exact fast path" : "original; different source")
                + " for " + world.getName()
                + " started=" + started + " empty=" + empty
                + " source=" + stateField.get(states).getClass().getName()
                + " same=" + (stateField.get(states) == original));
        int applied = 0;
        try {
            // Swap every biome-source reference, then fence so other threads see the replacement.
            for (var change : changes) {
                change.field.set(change.owner, replacement);
                applied++;
            }
            VarHandle.fullFence();
            return true;
        } catch (ReflectiveOperationException failure) {
            // Undoes only the writes that succeeded, in reverse order; the write at index applied
            // failed and was never made.
            for (int i = applied - 1; i >= 0; i--) {
                var change = changes.get(i);
                change.field.set(change.owner, change.previous);
            }
            throw failure;
        }
    }

    /**
     * Each point is read as {quartX, quartY, quartZ}. Returns the number of points checked, which
     * equals quartPoints.length, and throws at the first point where the two sources disagree.
     */
    static int verify(World world, int[][] quartPoints) {
        var cache = ((CraftWorld) world).getHandle().getChunkSource();
        if (!(cache.getGenerator().getBiomeSource() instanceof NativeEarthBiomeSource replacement)) {
            throw new IllegalStateException("Fast biome source not installed");
        }
        // The original source gets the world's real climate sampler; the replacement ignores it.
        Climate.Sampler sampler = cache.getGeneratorState().randomState().sampler();
        int checked = 0;
        for (int[] point : quartPoints) {
            var oldHolder = replacement.original.getNoiseBiome(point[0], point[1], point[2], sampler);
            var newHolder = replacement.getNoiseBiome(point[0], point[1], point[2], sampler);
            if (!oldHolder.equals(newHolder)) throw new AssertionError("Native biome holder changed at " + Arrays.toString(point));
            checked++;
        }
        return checked;
    }
}
