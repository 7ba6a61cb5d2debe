/*
 * Maps a latitude and longitude to a regional biome id. It first tests two smoothed polygons for
 * fertile land, then shifts the point by seeded noise scaled by boundaryKm so region edges wander.
 * field() supplies the noise, latitude() and longitude() apply the shift, and at() hands the
 * shifted point plus three noise scales to the regional atlas. apply() reclassifies a column with
 * that id.
 */
package com.britelor.auronearth;

import java.io.IOException;
import java.nio.file.Path;

/** Baseline biome atlas with organically warped boundaries. The Nile delta
 *  and Fayoum are tested as fertile regions before the regional atlas is
 *  consulted.
 *  @spi none */
public final class OrganicBiomes {

    /**
     * Closed rings of {lat, lon} control points; smooth() turns the 10 delta points into 60 and
     * the 8 Fayoum points into 48.
     */
    private static final double[][] DELTA = smooth(new double[][]{
            {29.95, 31.24}, {30.25, 30.43}, {30.62, 30.04}, {31.03, 29.90},
            {31.25, 29.97}, {31.50, 30.35}, {31.66, 31.17}, {31.55, 32.35},
            {30.80, 32.35}, {30.12, 31.82}});
    private static final double[][] FAYOUM = smooth(new double[][]{
            {29.08, 30.70}, {29.22, 30.48}, {29.42, 30.43}, {29.56, 30.63},
            {29.63, 30.90}, {29.50, 31.10}, {29.28, 31.12}, {29.12, 30.94}});

    private final RegionalBiomes atlas;

    public final double boundaryKm;
    public final long seed;
    public final String signature;

    public OrganicBiomes(Path directory, double boundaryKm, long seed)
            throws IOException {
        // NaN and infinities fail isFinite, so only a finite 0 to 8 passes; 0 turns off all
        // boundary warping.
        if (!Double.isFinite(boundaryKm) || boundaryKm < 0 || boundaryKm > 8)
            throw new IllegalArgumentException("organic-boundary-km must be 0..8");
        this.boundaryKm = boundaryKm;
        this.seed = seed;
        this.atlas = new RegionalBiomes(directory, true);
        this.signature = atlas.signature;
    }

    /**
     * Closed uniform Catmull-Rom spline: each point and its neighbours, wrapping round the ring,
     * give six samples from t = 0, the point itself, up to 5/6 toward the next.
     */
    private static double[][] smooth(double[][] corners) {
        int n = corners.length;
        double[][] out = new double[n * 6][2];
        for (int i = 0; i < n; i++) for (int j = 0; j < 6; j++) for (int axis = 0; axis < 2; axis++) {
            double p0 = corners[(i + n - 1) % n][axis];
            double p1 = corners[i][axis];
            double p2 = corners[(i + 1) % n][axis];
            double p3 = corners[(i + 2) % n][axis];
            double t = j / 6.0;
            out[i * 6 + j][axis] = 0.5 * (2 * p1 + (-p0 + p2) * t
                    + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t
                    + (-p0 + 3 * p1 - 3 * p2 + p3) * t * t * t);
        }
        return out;
    }

    private static boolean inside(double lat, double lon, double[][] ring) {
        boolean in = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            // Even-odd ray test along longitude; the crossing check runs first, so the division
            // never meets equal latitudes.
            if ((ring[i][0] > lat) != (ring[j][0] > lat) && lon
                    < (ring[j][1] - ring[i][1]) * (lat - ring[i][0])
                    / (ring[j][0] - ring[i][0]) + ring[i][1]) in = !in;
        }
        return in;
    }

    private double field(double metreX, double metreZ, double scaleMetres, long salt) {
        // Two noise layers, the finer at 0.43 of the scale with its own salt, blended 72 to 28.
        return 0.72 * Terrain.noise(metreX / scaleMetres, 0.73,
                metreZ / scaleMetres, seed + salt)
                + 0.28 * Terrain.noise(metreX / (scaleMetres * 0.43), 1.91,
                metreZ / (scaleMetres * 0.43), seed + salt + 1L);
    }

    private double latitude(double lat, double lon) {
        // Dividing km by 111.32 gives degrees of latitude; boundaryKm 4 scales the noise by about
        // 0.036 degrees.
        return lat + boundaryKm / 111.32 * field(lon * 91000.0, lat * 111320.0, 17000.0, 11L);
    }

    private double longitude(double lat, double lon) {
        // A degree of longitude shrinks with cos(lat), so the same km needs more degrees: at lat
        // 30, 4 km is about 0.042 degrees.
        return lon + boundaryKm / (111.32 * Math.cos(Math.toRadians(lat)))
                * field(lon * 91000.0, lat * 111320.0, 19000.0, 23L);
    }

    public boolean fertile(double lat, double lon) {
        // Cheap box rejection before any noise is computed.
        if (lat < 28.8 || lat > 31.9 || lon < 29.5 || lon > 32.7) return false;
        double wlat = latitude(lat, lon);
        double wlon = longitude(lat, lon);
        return inside(wlat, wlon, DELTA) || inside(wlat, wlon, FAYOUM);
    }

    public int at(double lat, double lon) {
        if (fertile(lat, lon)) return RegionalBiomes.CROPS;
        double mx = lon * 91000.0;
        double mz = lat * 111320.0;
        double macro = field(mx, mz, 125000.0, 101L);
        double meso = field(mx, mz, 92000.0, 201L);
        double micro = field(mx, mz, 36000.0, 301L);
        double warpedLat = latitude(lat, lon);
        double warpedLon = longitude(lat, lon);
        double pocket = Terrain.noise(mx / 6500.0 + macro, meso * 2.0,
                mz / 6500.0 + micro, seed + 401L);
        // The pocket noise adds 0.20 of the boundary scale times its value, on top of the warp;
        // both shifts use the unwarped lat for the cosine.
        warpedLat += boundaryKm / 111.32 * 0.20 * pocket;
        warpedLon += boundaryKm / (111.32 * Math.cos(Math.toRadians(lat))) * 0.20 * pocket;
        return atlas.continuous(warpedLat, warpedLon, macro, meso, micro);
    }

    public Terrain.Column apply(Terrain.Column column, double lat, double lon) {
        // Uncovered columns and kinds 0, 2 and 3 are returned unchanged.
        if (!column.covered() || column.kind() == 0 || column.kind() == 2 || column.kind() == 3)
            return column;
        return RegionalBiomes.classify(column, at(lat, lon));
    }
}
