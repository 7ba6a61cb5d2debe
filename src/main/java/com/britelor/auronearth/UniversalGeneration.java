/*
 * Applies universal Earth generation settings to a terrain and reads the version markers held in a
 * world's signature or compatibility string.
 */
package com.britelor.auronearth;

/** Universal generation markers, scale parsing and terrain defaults. */
final class UniversalGeneration {
    static final String MARKER = "|universal-earth-v1|", CURRENT_MARKER = "|universal-earth-v2|";
    static int version(String signature) {
        // A null signature counts as the current version; otherwise v2 is checked first, then v1,
        // and anything else gives 0.
        if (signature == null || signature.contains(CURRENT_MARKER)) return 2;
        return signature.contains(MARKER) ? 1 : 0;
    }
    static String marker(int version) { return version >= 2 ? CURRENT_MARKER : MARKER; }
    static int scale(String requested) {
        // Only the exact strings 500 and 1000 pass this check, so parseInt never receives other
        // input.
        if (!requested.equals("500") && !requested.equals("1000"))
            throw new IllegalArgumentException("Usage: /earth create 500 or /earth create 1000");
        return Integer.parseInt(requested);
    }
    static boolean saved(String compatibility) { return compatibility != null && (compatibility.contains(MARKER) || compatibility.contains(CURRENT_MARKER)); }
    /**
     * Without an explicit version, the terrain is set up as production version 2.
     */
    static void apply(Terrain terrain) { apply(terrain, 2); }
    static void apply(Terrain terrain, int productionVersion) {
        terrain.universal = true; terrain.productionVersion = productionVersion;
        terrain.heightStyle = new HeightStyle("earthmofte", 25, 50);
        terrain.landscape = new UniversalTerrain(terrain);
    }
}
