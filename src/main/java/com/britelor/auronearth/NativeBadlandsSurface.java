/*
 * Builds vanilla's overworld surface system for a given seed through reflection and exposes its
 * badlands terracotta bands. The constructor binds the private band lookup and the band offset
 * noise as method handles. It maps each terracotta block state constant to its Bukkit Material and
 * copies the clay band array into a Material palette. Any reflective failure during construction
 * becomes an IllegalStateException, so a constructed instance holds all three.
 */
package com.britelor.auronearth;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;

/** Reads vanilla's badlands clay bands and band offset noise from the server's surface system. */
final class NativeBadlandsSurface {
    /**
     * Private getBand(int, int, int) bound to the surface object, typed to return the block state
     * as Object.
     */
    private final MethodHandle band;
    private final MethodHandle offsetNoise;
    /**
     * Keyed by the seven native terracotta block state objects read from static fields of the
     * surface class.
     */
    private final Map<Object, Material> materials;
    /**
     * The native clay band array converted to Materials, with the same length and order.
     */
    private final Material[] palette;

    NativeBadlandsSurface(long seed) {
        try {
            Class<?> server = Class.forName("net.minecraft.server.MinecraftServer");
            Class<?> provider = Class.forName("net.minecraft.core.HolderGetter$Provider");
            Class<?> key = Class.forName("net.minecraft.resources.ResourceKey");
            Class<?> settingsClass = Class.forName("net.minecraft.world.level.levelgen.NoiseGeneratorSettings");
            Class<?> randomStateClass = Class.forName("net.minecraft.world.level.levelgen.RandomState");
            Object instance = server.getMethod("getServer").invoke(null);
            Object access = server.getMethod("registryAccess").invoke(instance);
            // RandomState.create takes the registry access, the overworld noise settings key and
            // the seed, and yields that seed's surface system.
            Object state = randomStateClass.getMethod("create", provider, key, long.class)
                    .invoke(null, access, settingsClass.getField("OVERWORLD").get(null), seed);
            Object surface = randomStateClass.getMethod("surfaceSystem").invoke(state);
            Class<?> surfaceClass = surface.getClass();
            Method bandMethod = surfaceClass.getDeclaredMethod("getBand", int.class, int.class, int.class);
            bandMethod.setAccessible(true);
            band = MethodHandles.lookup().unreflect(bandMethod).bindTo(surface)
                    .asType(MethodType.methodType(Object.class, int.class, int.class, int.class));
            Map<Object, Material> names = new HashMap<>();
            for (String name : List.of("TERRACOTTA", "WHITE_TERRACOTTA", "ORANGE_TERRACOTTA",
                    "YELLOW_TERRACOTTA", "BROWN_TERRACOTTA", "RED_TERRACOTTA", "LIGHT_GRAY_TERRACOTTA")) {
                Field field = surfaceClass.getDeclaredField(name);
                field.setAccessible(true);
                // The fields are static, so get(null) reads the shared block state constant.
                names.put(field.get(null), Material.valueOf(name));
            }
            materials = Map.copyOf(names);
            Field bands = surfaceClass.getDeclaredField("clayBands");
            bands.setAccessible(true);
            Object[] states = (Object[]) bands.get(surface);
            palette = new Material[states.length];
            for (int i = 0; i < states.length; i++) {
                palette[i] = materials.get(states[i]);
                // Every band entry must be one of the seven mapped states; any other state aborts
                // construction.
                if (palette[i] == null) throw new IllegalStateException("Unknown native clay state");
            }
            Field offsetField = surfaceClass.getDeclaredField("clayBandsOffsetNoise");
            offsetField.setAccessible(true);
            Object offset = offsetField.get(surface);
            // The handle keeps getValue's own type, so offset must pass three doubles and cast the
            // result to double for invokeExact to match.
            offsetNoise = MethodHandles.publicLookup().unreflect(
                    offset.getClass().getMethod("getValue", double.class, double.class, double.class))
                    .bindTo(offset);
        } catch (Throwable error) {
            // Catching Throwable turns linkage and invocation errors into one
            // IllegalStateException and keeps the cause.
            throw new IllegalStateException("Global6 Badlands require the tested Paper26.2 native surface adapter", error);
        }
    }

    /**
     * Samples the offset noise at height 0, scales it by 4 and rounds to the nearest int. A noise
     * value of 0.6 gives round(2.4) = 2, and -0.6 gives -2.
     */
    int offset(int x, int z) {
        try { return (int) Math.round(4.0D * (double) offsetNoise.invokeExact((double) x, 0.0D, (double) z)); }
        catch (Throwable error) { throw new IllegalStateException("Native band offset failed", error); }
    }

    /**
     * Picks a band by (x + z) modulo the palette length. floorMod keeps negative sums in range, so
     * x + z = -1 with 10 bands gives index 9.
     */
    Material at(int x, int z) { return palette[Math.floorMod(x + z, palette.length)]; }
    /**
     * Asks the native getBand directly for the block at this height; a state outside the seven
     * mapped ones gives null.
     */
    Material nativeAt(int x, int y, int z) {
        try { return materials.get(band.invokeExact(x, y, z)); }
        catch (Throwable error) { throw new IllegalStateException("Native band validation failed", error); }
    }
}
