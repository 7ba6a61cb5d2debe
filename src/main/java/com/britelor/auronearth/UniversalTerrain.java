/*
 * Smooths terrain at 300 and above by pulling each height toward a weighted average of its four
 * neighbours, with a strength that grows with altitude and with the metres each block stands for.
 */
package com.britelor.auronearth;

/** Pulls high terrain toward a weighted blend of its neighbours, bounded by their range. */
final class UniversalTerrain extends AlpineTerrain {
    private final Terrain terrain;
    UniversalTerrain(Terrain terrain) { super(terrain); this.terrain = terrain; }
    @Override String signature() { return "|landscape-universal-v1|scale-aware-source-ridges|"; }
    @Override String description() { return "universal scale-aware geographic ridges"; }

    static double reconstruct(double base, double north, double south, double west, double east, double resolutionMetres) {
        if (base < 300) return base;
        // altitude runs from 0 at 300 to 1 at 600 and then passes through a smoothstep;
        // scaleFactor is 0.2 at 500 metres per block and 0.45 at 1000, and it is capped at 0.55.
        double altitude = Math.clamp((base - 300) / 300, 0, 1);
        double scaleFactor = Math.clamp(0.2 + 0.25 * Math.log(resolutionMetres / 500) / Math.log(2), 0.2, .55);
        double blend = scaleFactor * altitude * altitude * (3 - 2 * altitude);
        // Neighbours close in height weigh most: a difference of 150 halves the weight and 300
        // gives 0.2. Example: base 600, all neighbours 450, 1000 metres per block gives blend
        // 0.45, local 450 and a result of 532.5.
        double wn = weight(north - base), ws = weight(south - base), ww = weight(west - base), we = weight(east - base);
        double local = (wn * north + ws * south + ww * west + we * east) / (wn + ws + ww + we);
        double neighbourhoodMax = Math.max(Math.max(north, south), Math.max(west, east));
        double neighbourhoodMin = Math.min(base, Math.min(Math.min(north, south), Math.min(west, east)));
        double target = Math.min(base + (local - base) * blend, neighbourhoodMax + 30 * 5);
        // The result never leaves the range spanned by the base and its neighbours.
        return Math.clamp(target, neighbourhoodMin, Math.max(base, neighbourhoodMax));
    }
    private static double weight(double delta) { double scaled = delta / 150; return 1 / (1 + scaled * scaled); }
    @Override int height(int x, int z, double base, NativeMountainNoise noise) {
        // Low terrain returns without looking up any neighbours.
        if (base < 300) return scalar(base);
        RidgeTerrain.Local neighbours = at(x, z, base);
        // Neighbour heights come from the projection; the blend strength scales with metres per block.
        return scalar(reconstruct(base, neighbours.north(), neighbours.south(), neighbours.west(), neighbours.east(), terrain.projection.metresPerBlock()));
    }
}
