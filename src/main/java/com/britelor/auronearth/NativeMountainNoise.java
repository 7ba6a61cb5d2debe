/*
 * Samples vanilla's overworld ridges and erosion density functions for a seed through reflection
 * and blends them into one mountain value. grid evaluates 0.7 × ridges − 0.3 × erosion at y 64 on
 * a lattice of 4-block cells, clamps it to [-1, 1] and memoises it per thread. at blends the four
 * surrounding lattice values with smoothstep weights. Construction throws IllegalStateException if
 * any reflective lookup fails, so a constructed instance holds all three handles.
 */
package com.britelor.auronearth;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

/** Samples vanilla's ridges and erosion noise for the given seed, smoothly interpolated between quart cells. */
final class NativeMountainNoise {
    final long seed;
    private final MethodHandle context;
    private final MethodHandle ridges;
    private final MethodHandle erosion;
    /**
     * Each thread gets its own cache, created with 4096 entries and keyed by lattice cell, so
     * generator threads share no map.
     */
    private final ThreadLocal<LongCache<Double>> cache = ThreadLocal.withInitial(() -> new LongCache<>(4096));

    NativeMountainNoise(long seed) {
        this.seed = seed;
        try {
            Class<?> server = Class.forName("net.minecraft.server.MinecraftServer");
            Object instance = server.getMethod("getServer").invoke(null);
            Object access = server.getMethod("registryAccess").invoke(instance);
            Class<?> provider = Class.forName("net.minecraft.core.HolderGetter$Provider");
            Class<?> key = Class.forName("net.minecraft.resources.ResourceKey");
            Class<?> settingsClass = Class.forName("net.minecraft.world.level.levelgen.NoiseGeneratorSettings");
            Class<?> randomStateClass = Class.forName("net.minecraft.world.level.levelgen.RandomState");
            Object state = randomStateClass.getMethod("create", provider, key, long.class)
                    .invoke(null, access, settingsClass.getField("OVERWORLD").get(null), seed);
            Object router = randomStateClass.getMethod("router").invoke(state);
            Class<?> routerClass = Class.forName("net.minecraft.world.level.levelgen.NoiseRouter");
            Class<?> densityClass = Class.forName("net.minecraft.world.level.levelgen.DensityFunction");
            Class<?> contextClass = Class.forName("net.minecraft.world.level.levelgen.DensityFunction$FunctionContext");
            Class<?> pointClass = Class.forName("net.minecraft.world.level.levelgen.DensityFunction$SinglePointContext");
            var lookup = MethodHandles.publicLookup();
            // Wraps SinglePointContext's constructor; typing it to return Object lets grid call
            // invokeExact with an Object result.
            context = lookup.unreflectConstructor(pointClass.getConstructor(int.class, int.class, int.class))
                    .asType(MethodType.methodType(Object.class, int.class, int.class, int.class));
            var compute = lookup.unreflect(densityClass.getMethod("compute", contextClass));
            // compute is bound to each router function in turn, giving handles that take a context
            // and return a double.
            ridges = compute.bindTo(routerClass.getMethod("ridges").invoke(router)).asType(MethodType.methodType(double.class, Object.class));
            erosion = compute.bindTo(routerClass.getMethod("erosion").invoke(router)).asType(MethodType.methodType(double.class, Object.class));
        } catch (Throwable error) {
            throw new IllegalStateException("Native mountain shaping requires the tested Paper 26.2 noise adapter", error);
        }
    }

    private double grid(int i, int j) {
        long key = Terrain.cacheKey(i, j);
        var map = cache.get();
        Double known = map.get(key);
        if (known != null) return known;
        try {
            // Lattice cell (i, j) is sampled at block (4i, 64, 4j), so cell (-1, 2) is block (-4,
            // 64, 8).
            Object point = context.invokeExact(i * 4, 64, j * 4);
            // Ridges 0.5 and erosion -0.4 give 0.35 + 0.12 = 0.47. Ridges 1 and erosion -1 give
            // exactly 1.0, the upper clamp.
            double sample = Math.clamp(0.7D * (double) ridges.invokeExact(point) - 0.3D * (double) erosion.invokeExact(point), -1.0D, 1.0D);
            map.put(key, sample);
            return sample;
        } catch (Throwable error) {
            throw new IllegalStateException("Native mountain noise sampling failed", error);
        }
    }

    double at(int x, int z) {
        // floorDiv and floorMod keep negative coordinates in the correct cell, so x = -1 falls in
        // cell -1 at fraction 0.75.
        int i = Math.floorDiv(x, 4);
        int j = Math.floorDiv(z, 4);
        double u = Math.floorMod(x, 4) / 4.0D;
        double w = Math.floorMod(z, 4) / 4.0D;
        // The smoothstep 3u² − 2u³ turns u = 0.75 into 0.84375, so x = -1 takes about 84% of cell
        // i + 1.
        double sx = u * u * (3.0D - 2.0D * u);
        double sz = w * w * (3.0D - 2.0D * w);
        // Blends the four corners bilinearly; at exact multiples of 4 both weights are 0 and the
        // result is grid(i, j) itself.
        return (1.0D - sz) * ((1.0D - sx) * grid(i, j) + sx * grid(i + 1, j))
            + sz * ((1.0D - sx) * grid(i, j + 1) + sx * grid(i + 1, j + 1));
    }
}
