package com.britelor.auronearth;

/** Test data: a sample for each block column of a 1:500 Earth projection, from a function. */
final class GeoFixture extends GeoData {
    interface Columns { Sample at(int x, int z); }

    static final Projection PROJECTION = new Projection(0, 0, 500, true);
    private final Columns columns;

    private GeoFixture(Columns columns) { this.columns = columns; }

    /** A worldwide terrain at sea level 63 without detail noise. */
    static Terrain terrain(Columns columns) {
        return new Terrain(new GeoFixture(columns), PROJECTION, 63, 0, -90, 90, -180, 180);
    }

    @Override
    public Sample sample(double lat, double lon) {
        // Rounds the projected point to the nearest block, so the Columns function is keyed by the
        // block coordinates the terrain samples.
        return columns.at((int) Math.round(PROJECTION.x(lon)), (int) Math.round(PROJECTION.z(lat)));
    }
}
