/*
 * Headroom is maximum heap minus used heap, where used is total minus free memory. require throws
 * IllegalStateException when allowed rejects these current Runtime figures.
 */
package com.britelor.auronearth;

/** Refuses to load another Earth world when Java heap headroom is low. */
final class MemoryAdmission {
    static boolean allowed(long maximumBytes, long usedBytes) {
        long headroom = maximumBytes - usedBytes;
        // One eighth of the maximum, clamped to 24 to 64 MiB. Example: a 256 MiB heap needs 32 MiB
        // free; a 1 GiB heap needs 64 MiB.
        long required = Math.max(24L * 1024 * 1024, Math.min(64L * 1024 * 1024,
                maximumBytes / 8));
        return headroom >= required;
    }

    static void require() {
        Runtime runtime = Runtime.getRuntime();
        if (!allowed(runtime.maxMemory(), runtime.totalMemory() - runtime.freeMemory()))
            throw new IllegalStateException("Low Java heap headroom; unload an "
                    + "unused world or reduce server load before loading another Earth world. "
                    + "Existing worlds/data were kept.");
    }
}
