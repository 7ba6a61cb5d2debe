/*
 * Overrides the base biome with desert or badlands only for barren cover in climates 4–9, at
 * 100–1200 m elevation and more than 5 blocks above sea. Ocean, river and shore biomes are never
 * changed, and the override applies only inside an ellipse centred on 37.02° N, 2.43° W.
 */
package com.britelor.auronearth;

/** Desert and badlands for barren arid land inside one fixed elliptical zone. */
final class AridLandscapeBiomes {

    static String select(Global6Mapping.Context context, double roughness) {
        int cover = context.cover();
        int climate = context.climate();
        String base = context.base();
        boolean barren = cover == 130 || (cover >= 150 && cover <= 153)
                || (cover >= 200 && cover <= 202);
        if (!barren || climate < 4 || climate > 9
                || context.elevation() < 100 || context.elevation() > 1200
                || context.ground() <= context.sea() + 5 || base.contains("OCEAN")
                || base.contains("RIVER") || base.contains("BEACH")
                || base.equals("STONY_SHORE")) return base;
        // Roughness scales both ellipses: at roughness 1 each semi-axis grows by about 6%, so the
        // outer ellipse becomes roughly 0.148° by 0.201° and the inner one 0.095° by 0.116°.
        double threshold = 1 + 0.12 * roughness;
        double dLat = context.lat() - 37.02;
        double dLon = context.lon() + 2.43;
        if (dLat * dLat / 0.019600000000000003 + dLon * dLon / 0.0361
                > threshold) return base;

        // The inner ellipse is badlands, the ring around it desert.
        if (dLat * dLat / 0.0081 + dLon * dLon / 0.0121
                <= threshold) {
            return context.elevation() >= 400 && roughness > 0.15
                    ? "ERODED_BADLANDS" : "BADLANDS";
        }
        return "DESERT";
    }
}
