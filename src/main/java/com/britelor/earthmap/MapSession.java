/*
 * Holds a map projection profile that is checked when built, round-trips through a pipe-separated
 * text form, converts block x/z offsets to latitude and longitude around a reference point, tests
 * points against its bounds, and picks an atlas file name. decode returns null for "0" and
 * otherwise a session that has passed the constructor checks.
 */
package com.britelor.earthmap;

import java.util.Set;
import java.util.UUID;

public record MapSession(String world, String dimension, String region, int scale, double refLat,
                         double refLon, boolean global, double south, double north, double west,
                         double east, boolean organic, boolean high, String heights) {
    public MapSession {
        // Parsed only so that a world string that is not a UUID throws; the result is discarded.
        UUID.fromString(world);
        if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || !Set.of("europe","middleeast").contains(region)
                || !Set.of(100,200,500,1000).contains(scale)
                || !Set.of("current","earthmofte").contains(heights))
            throw new IllegalArgumentException("Unsupported map profile");
        // One NaN or infinite value among the six makes the sum non-finite, so a single test
        // covers them all.
        if (!Double.isFinite(refLat + refLon + south + north + west + east)
                || Math.abs(refLat) > 80.0 || Math.abs(refLon) > 180.0
                || south >= north || west >= east || south < -85 || north > 85
                || west < -180 || east > 180)
            throw new IllegalArgumentException("Invalid map bounds/projection");
    }

    public String encode() {
        return String.join("|", "1", world, dimension, region, "" + scale, "" + refLat,
                "" + refLon, "" + global, "" + south, "" + north, "" + west, "" + east,
                "" + organic, "" + high, heights);
    }

    public static MapSession decode(String value) {
        if (value.length() > 4096) throw new IllegalArgumentException("Oversized map description");
        if (value.equals("0")) return null;
        // Limit -1 keeps trailing empty fields, so the field count stays exact.
        String[] part = value.split("\\|", -1);
        if (part.length != 15 || !part[0].equals("1"))
            throw new IllegalArgumentException("Unsupported map protocol");
        // Field order must match encode.
        return new MapSession(part[1], part[2], part[3], Integer.parseInt(part[4]),
                Double.parseDouble(part[5]), Double.parseDouble(part[6]), bool(part[7]),
                Double.parseDouble(part[8]), Double.parseDouble(part[9]),
                Double.parseDouble(part[10]), Double.parseDouble(part[11]),
                bool(part[12]), bool(part[13]), part[14]);
    }

    private static boolean bool(String value) {
        // Boolean.parseBoolean turns any other text into false, so other values are rejected here
        // first.
        if (!value.equals("true") && !value.equals("false"))
            throw new IllegalArgumentException("Invalid flag");
        return Boolean.parseBoolean(value);
    }

    public double latitude(double z) {
        // Positive z moves south, e.g. scale 1000 and z 6378.137 give 1 radian, about 57.3 degrees
        // less.
        return refLat - Math.toDegrees((z * scale) / 6.378137E06);
    }

    public double longitude(double x) {
        double longitude = refLon + Math.toDegrees(
                (x * scale) / (6.378137E06 * Math.cos(Math.toRadians(refLat))));
        if (!global) return longitude;
        // Wraps into [-180, 180), e.g. 190 becomes 190 - 360 * floor(370 / 360) = -170.
        return longitude - 360.0 * Math.floor((longitude + 180.0) / 360.0);
    }

    public boolean contains(double latitude, double longitude) {
        return latitude >= south && latitude <= north && longitude >= west && longitude <= east;
    }

    public String atlasName() {
        // The organic flag only matters for the middleeast region.
        String variant = region.equals("middleeast") && organic ? "organic" : "current";
        return region + "-" + variant + "-" + (high ? "high" : "legacy") + ".ama.gz";
    }
}
