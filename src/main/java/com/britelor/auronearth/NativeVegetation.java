/*
 * Rewrites the feature lists a world's chunk generator uses so that tree, fallen-tree, bamboo and
 * huge-mushroom features place only where VegetationPolicy allows. install() walks every possible
 * biome and classifies each placed feature through collect() and logs(). It wraps each classified
 * feature in a Gate, then swaps the generator's settings getter and per-step feature list by
 * reflection, restoring them if a swap fails. The classification cache, the frozen biome map and
 * the precomputed step list are shared by all gates and chunks. preflight() fails early if the two
 * reflected fields are absent, and install() looks them up again itself.
 */
package com.britelor.auronearth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

import org.bukkit.World;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.block.CraftBiome;
import org.bukkit.craftbukkit.generator.CustomChunkGenerator;

/** Biome feature lists are rebuilt once per world: each feature that can
 *  place a wood family, bamboo or huge mushrooms is wrapped in a gate which
 *  applies VegetationPolicy(biome, family, lat, lon) at placement, so
 *  forbidden species at one spot do not block allowed species elsewhere in
 *  the same biome. Nothing is written to the registry.
 *  @spi ConfiguredFeature.feature/config/getSubFeatures,
 *  RegistryOps.create(JsonOps.INSTANCE, ...),
 *  ChunkGenerator.generationSettingsGetter/featuresPerStep,
 *  FeatureSorter.buildFeaturesPerStep. The reflected fields are probed by
 *  preflight(); a drift fails world creation. */
final class NativeVegetation {

    /**
     * Looks up a declared, possibly private, field of ChunkGenerator itself (not a subclass) and
     * opens it for reflective get and set; a missing name throws NoSuchFieldException.
     */
    private static Field field(String name) throws ReflectiveOperationException {
        Field f = ChunkGenerator.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Only checks that both fields exist and reads nothing; a missing field becomes an unchecked
     * IllegalStateException, so callers need not handle reflective exceptions.
     */
    static void preflight() {
        try {
            field("generationSettingsGetter");
            field("featuresPerStep");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unsupported native vegetation API; RC2 world creation disabled", e);
        }
    }

    /**
     * Returns without changes, and without setting vegetationInstalled, when productionVersion is
     * below 2. All settings are built and validated before any generator field is written, so an
     * earlier failure leaves the generator untouched.
     */
    static void install(World world, Terrain t) throws ReflectiveOperationException {
        if (t.productionVersion < 2) return;
        ServerLevel nms = ((CraftWorld) world).getHandle();
        ChunkGenerator gen = nms.getChunkSource().getGenerator();
        // JSON ops bound to the world's registries, so codecs that refer to registry entries can
        // encode a trunk provider.
        RegistryOps<JsonElement> ops = RegistryOps.create(JsonOps.INSTANCE, nms.registryAccess());

        // Stable biome order: FeatureSorter assigns feature indices from it.
        Function<Holder<Biome>, BiomeGenerationSettings> orig = gen.generationSettingsGetter;
        // Keyed by identity of the source PlacedFeature, so a feature listed in several biomes is
        // classified once and every biome gets the same wrapped holder, keeping it one shared
        // feature for the sorter.
        Map<PlacedFeature, Holder<PlacedFeature>> cache = new java.util.IdentityHashMap<>();
        Map<Holder<Biome>, BiomeGenerationSettings> settingsByBiome = new java.util.HashMap<>();
        java.util.List<Holder<Biome>> biomes = new java.util.ArrayList<>(gen.getBiomeSource().possibleBiomes());
        // orElseThrow fails on a biome holder without a registry key, so every possible biome must
        // be registered.
        biomes.sort(java.util.Comparator.comparing(holder -> holder.unwrapKey().orElseThrow().identifier().toString()));
        // Sorted, deduplicated names of features whose trunk could not be mapped to a family; they
        // are reported together after every biome is scanned.
        Set<String> unexpected = new TreeSet<>();
        for (Holder<Biome> biome : biomes) {
            BiomeGenerationSettings source = orig.apply(biome);
            BiomeGenerationSettings.PlainBuilder settings = new BiomeGenerationSettings.PlainBuilder();
            source.getCarvers().forEach(settings::addCarver);
            // Step indices are kept, so a wrapped feature runs in the same generation step as the
            // feature it replaces.
            for (int step = 0; step < source.features().size(); step++) {
                for (Holder<PlacedFeature> feature : source.features().get(step)) {
                    Holder<PlacedFeature> gated = cache.get(feature.value());
                    if (gated == null) {
                        EnumSet<VegetationPolicy.Family> families = EnumSet.noneOf(VegetationPolicy.Family.class);
                        // A fresh identity set per top-level feature stops repeated or cyclic
                        // sub-feature references from being walked twice.
                        collect(feature.value().feature().value(), families, Collections.newSetFromMap(new java.util.IdentityHashMap<>()), ops);
                        if (families.contains(VegetationPolicy.Family.UNKNOWN)) {
                            unexpected.add(feature.unwrapKey().map(Object::toString).orElse("direct feature"));
                        }
                        // Features with no family keep their original holder. The others get a new
                        // PlacedFeature with the same placement modifiers whose configured feature
                        // is a Gate over the original, so placement still picks the positions and
                        // the gate decides at each one.
                        gated = families.isEmpty() ? feature : Holder.direct(new PlacedFeature(
                                Holder.direct(new ConfiguredFeature<>(new Gate(t, feature.value().feature().value(), Set.copyOf(families)),
                                        NoneFeatureConfiguration.INSTANCE)), feature.value().placement()));
                        cache.put(feature.value(), gated);
                    }
                    settings.addFeature(step, gated);
                }
            }
            settingsByBiome.put(biome, settings.build());
        }
        // Thrown before any generator field is touched, so an unrecognised tree leaves the world's
        // generation unchanged.
        if (!unexpected.isEmpty()) throw new IllegalStateException("Unrecognized natural tree configuration: " + unexpected);
        Map<Holder<Biome>, BiomeGenerationSettings> frozen = Map.copyOf(settingsByBiome);
        Function<Holder<Biome>, BiomeGenerationSettings> getter = holder -> {
            BiomeGenerationSettings settings = frozen.get(holder);
            // Only biomes from possibleBiomes() were built; any other biome reaching the getter is
            // an error rather than a fallback to unwrapped settings.
            if (settings == null) throw new IllegalStateException("Unexpected biome after vegetation initialization");
            return settings;
        };
        // The step list is computed once from the sorted biomes and the new settings, and the
        // supplier below hands out that same list on every call.
        List<FeatureSorter.StepFeatureData> featuresPerStep = FeatureSorter.buildFeaturesPerStep(biomes,
                holder -> getter.apply(holder).features(), true);
        Supplier<List<FeatureSorter.StepFeatureData>> featureSupplier = () -> featuresPerStep;
        java.util.List<ChunkGenerator> generators = new java.util.ArrayList<>();
        generators.add(gen);
        // For a CustomChunkGenerator the delegate is patched too, with the same getter and step
        // list.
        if (gen instanceof CustomChunkGenerator custom) generators.add(custom.getDelegate());
        Field getterField = field("generationSettingsGetter");
        Field featureField = field("featuresPerStep");
        // Each entry holds a generator and its old getter and step supplier, recorded before that
        // generator is written.
        java.util.List<Object[]> originals = new java.util.ArrayList<>();
        try {
            for (ChunkGenerator target : generators) {
                originals.add(new Object[]{target, getterField.get(target), featureField.get(target)});
                getterField.set(target, getter);
                featureField.set(target, featureSupplier);
            }
            // Full memory fence after the writes, so the reflective stores are not reordered past
            // the code that follows.
            VarHandle.fullFence();
        } catch (ReflectiveOperationException e) {
            // Restores every generator recorded so far, including one that failed after its first
            // field was set, then rethrows.
            for (Object[] original : originals) {
                getterField.set(original[0], original[1]);
                featureField.set(original[0], original[2]);
            }
            throw e;
        }
        // Set only after both fields were replaced on every target generator.
        t.vegetationInstalled = true;
        org.bukkit.Bukkit.getLogger().info("[AuronEarth] Natural vegetation restrictions installed for "
                + world.getName() + " (" + biomes.size() + " biomes; registry unchanged)");
    }

    /**
     * Adds every vegetation family that this feature or any sub-feature can place; a tree whose
     * trunk names no log, or a log with no matching Family constant, adds UNKNOWN.
     */
    private static void collect(ConfiguredFeature<?, ?> feature, EnumSet<VegetationPolicy.Family> families,
            Set<ConfiguredFeature<?, ?>> seen, RegistryOps<JsonElement> ops) {
        // Returns on a second visit of the same instance, which ends recursion on cycles.
        if (!seen.add(feature)) return;
        if (feature.feature() == Feature.BAMBOO) families.add(VegetationPolicy.Family.BAMBOO);
        if (feature.feature() == Feature.HUGE_RED_MUSHROOM || feature.feature() == Feature.HUGE_BROWN_MUSHROOM)
            families.add(VegetationPolicy.Family.MUSHROOM);
        if (feature.feature() == Feature.TREE || feature.feature() == Feature.FALLEN_TREE) {
            try {
                // Reads a public field named trunkProvider from the config's runtime class; a
                // config without it throws, reported as IllegalStateException below.
                BlockStateProvider trunk = (BlockStateProvider) feature.config().getClass()
                        .getField("trunkProvider").get(feature.config());
                HashSet<String> logs = new HashSet<>();
                // Encoding the provider to JSON and searching it for block names covers providers
                // of any shape; an encoding error throws from getOrThrow.
                logs(BlockStateProvider.CODEC.encodeStart(ops, trunk).getOrThrow(), logs);
                if (logs.isEmpty()) families.add(VegetationPolicy.Family.UNKNOWN);
                for (String log : logs) {
                    // Strips the namespace, then every stripped_, _log and _wood; for example
                    // minecraft:stripped_dark_oak_log becomes dark_oak, looked up as DARK_OAK.
                    String key = log.substring(log.indexOf(':') + 1).replace("stripped_", "")
                            .replace("_log", "").replace("_wood", "");
                    try { families.add(VegetationPolicy.Family.valueOf(key.toUpperCase(Locale.ROOT))); }
                    catch (IllegalArgumentException ignored) { families.add(VegetationPolicy.Family.UNKNOWN); }
                }
            } catch (ReflectiveOperationException e) { throw new IllegalStateException("Cannot inspect native tree provider", e); }
        }
        // Sub-features are walked for every feature type, so a selector holding trees contributes
        // its trees' families.
        feature.getSubFeatures().forEach(holder -> collect(holder.value(), families, seen, ops));
    }

    /**
     * Collects into names every value of a Name key, at any depth in objects or arrays, that ends
     * in _log or _wood; other primitives are ignored.
     */
    private static void logs(JsonElement element, Set<String> names) {
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("Name")) {
                String name = object.get("Name").getAsString();
                if (name.endsWith("_log") || name.endsWith("_wood")) names.add(name);
            }
            for (Map.Entry<String, JsonElement> child : object.entrySet()) logs(child.getValue(), names);
        } else if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) logs(child, names);
        }
    }

    /** Biome settings are shared across the world, so a gate checks the
     *  policy at the exact position currently being decorated. */
    private static final class Gate extends Feature<NoneFeatureConfiguration> {

        final Terrain t;
        /**
         * Original configured feature, run only when every family passes.
         */
        final ConfiguredFeature<?, ?> delegate;
        /**
         * Immutable families found by collect(); never empty, since features without families are
         * not wrapped.
         */
        final Set<VegetationPolicy.Family> families;

        Gate(Terrain t, ConfiguredFeature<?, ?> delegate, Set<VegetationPolicy.Family> families) {
            // Uses the codec matching the NoneFeatureConfiguration instance the wrapper is
            // configured with.
            super(NoneFeatureConfiguration.CODEC);
            this.t = t;
            this.delegate = delegate;
            this.families = families;
        }

        @Override
        public boolean place(FeaturePlaceContext<NoneFeatureConfiguration> ctx) {
            BlockPos pos = ctx.origin();
            // The biome is sampled at the column's worldgen surface height, not the origin's Y, so
            // an underground origin is judged by the surface biome above it.
            int h = ctx.level().getHeight(Heightmap.Types.WORLD_SURFACE_WG, pos.getX(), pos.getZ());
            org.bukkit.NamespacedKey biome = CraftBiome.minecraftHolderToBukkit(
                    ctx.level().getBiome(new BlockPos(pos.getX(), h, pos.getZ()))).getKey();
            // Only the key's path is kept, uppercased: minecraft:plains becomes PLAINS.
            String biomeName = biome.getKey().toUpperCase(Locale.ROOT);
            double lat = t.projection.lat(pos.getZ());
            double lon = t.projection.lon(pos.getX());
            // Every family must be allowed; one refusal cancels the whole feature and reports no
            // placement.
            for (VegetationPolicy.Family family : families) {
                if (!VegetationPolicy.allows(biomeName, family, lat, lon)) return false;
            }
            // Runs the original with the same level, generator, random and origin and returns its
            // result as is.
            return delegate.place(ctx.level(), ctx.chunkGenerator(), ctx.random(), pos);
        }
    }
}
