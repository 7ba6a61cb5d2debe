/*
 * Converts between degrees and block coordinates with an equirectangular projection centred on
 * latitude and longitude, using R in metres and metresPerBlock as the scale. East-west distances
 * are shrunk by the cosine of the centre latitude. In global mode, longitudes are wrapped so x and
 * lon stay within one world width.
 */
package com.britelor.auronearth;

public record Projection(double latitude, double longitude, double metresPerBlock, boolean global) {
    public static final double R = 6_378_137.0;
    public Projection(double latitude, double longitude, double metresPerBlock) { this(latitude, longitude, metresPerBlock, false); }
    public Projection {
        // Limiting latitude to ±80 keeps the cosine divisor in lon well away from zero.
        if (!Double.isFinite(latitude) || Math.abs(latitude) > 80 ||
                !Double.isFinite(longitude) || Math.abs(longitude) > 180 ||
                !Double.isFinite(metresPerBlock) || metresPerBlock <= 0) throw new IllegalArgumentException("Invalid projection");
    }
    public static Projection earth500() { return new Projection(0, 0, 500, true); }
    /**
     * Maps into [-180, 180). For example, 190 gives 190 - 360·floor(370/360) = -170, and 180 gives
     * -180.
     */
    public static double wrap(double lon) { return lon - 360 * Math.floor((lon + 180) / 360); }
    /**
     * Equatorial circumference in blocks; at 500 metres per block this is about 80,150.
     */
    public double width() { return 2 * Math.PI * R / metresPerBlock; }
    @Override
    public String toString() { return "Projection[latitude=" + latitude + ", longitude=" + longitude + ", metresPerBlock=" + metresPerBlock + (global ? ", global=true]" : "]"); }
    public double x(double lon) { var d = global ? wrap(lon - longitude) : lon - longitude; return R * Math.toRadians(d) * Math.cos(Math.toRadians(latitude)) / metresPerBlock; }
    /**
     * Negated so that positions north of the centre get negative z.
     */
    public double z(double lat) { return -R * Math.toRadians(lat - latitude) / metresPerBlock; }
    public double lat(double z) { return latitude - Math.toDegrees(z * metresPerBlock / R); }
    public double lon(double x) { var v = longitude + Math.toDegrees(x * metresPerBlock / (R * Math.cos(Math.toRadians(latitude)))); return global ? wrap(v) : v; }
}
