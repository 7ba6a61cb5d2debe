/*
 * Parses a bundled binary list of lake polygons once during class initialisation and uses them to
 * turn land samples into lake samples. The loader caps the resource size, derives SIGNATURE from a
 * hash of the raw bytes, checks each record's level, ring and point counts and coordinates, and
 * stores each lake with its bounding box. apply tests a point against every lake in file order,
 * and the static intersects reports whether any lake's box overlaps a given area.
 */
package com.britelor.auronearth;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Bundled lake outlines that turn the land samples they cover into lakes. */
final class SupplementalLakes {
    static final List<Lake> LAKES;
    static final String SIGNATURE;

    static {
        try (InputStream input = SupplementalLakes.class.getResourceAsStream("/lake-supplement-v1.bin")) {
            if (input == null) throw new IOException("Missing supplemental lake outlines");
            // Reads one byte past the 2,000,000-byte cap, so an oversized resource is caught
            // instead of truncated.
            byte[] blob = input.readNBytes(2_000_001);
            if (blob.length > 2_000_000) throw new IOException("Oversized supplemental lake data");
            // The signature covers the raw bytes, so any change to the resource changes it.
            SIGNATURE = "|lake-supplement-v1|" + EgyptMountainData.sha(blob) + "|";
            ArrayList<Lake> lakes = new ArrayList<>();
            try (DataInputStream data = new DataInputStream(new ByteArrayInputStream(blob))) {
                if (data.readInt() != 0x414c4b31) throw new IOException("Unknown lake supplement format");
                int count = data.readInt();
                // At most 64 lakes; a count of 0 yields an empty list.
                if (count < 0 || count > 64) throw new IOException("Lake budget exceeded");
                for (int index = 0; index < count; index++) {
                    String id = data.readUTF();
                    double level = data.readDouble();
                    // The box starts inverted, so the first coordinate sets all four bounds.
                    double minLon = 180.0, minLat = 90.0, maxLon = -180.0, maxLat = -90.0;
                    int rings = data.readInt();
                    if (!Double.isFinite(level) || level < -500.0 || level > 9000.0
                            || rings < 1 || rings > 64)
                        throw new IOException("Invalid lake record");
                    ArrayList<double[]> geometry = new ArrayList<>();
                    int points = 0;
                    for (int ring = 0; ring < rings; ring++) {
                        int ringPoints = data.readInt();
                        points += ringPoints;
                        // Each ring needs at least 4 points, and one lake may have at most 16,384
                        // points across all its rings; the running total restarts for every lake.
                        if (ringPoints < 4 || points > 16_384)
                            throw new IOException("Invalid lake geometry budget");
                        double[] loop = new double[ringPoints * 2];
                        for (int coordinate = 0; coordinate < loop.length; coordinate += 2) {
                            double lon = data.readDouble(), lat = data.readDouble();
                            // The sum is not finite when either value is NaN or infinite, so one
                            // check covers both.
                            if (!Double.isFinite(lon + lat) || Math.abs(lon) > 180.0
                                    || Math.abs(lat) > 90.0)
                                throw new IOException("Invalid lake coordinate");
                            loop[coordinate] = lon;
                            loop[coordinate + 1] = lat;
                            minLon = Math.min(minLon, lon);
                            maxLon = Math.max(maxLon, lon);
                            minLat = Math.min(minLat, lat);
                            maxLat = Math.max(maxLat, lat);
                        }
                        geometry.add(loop);
                    }
                    lakes.add(new Lake(id, level, List.copyOf(geometry),
                            minLon, minLat, maxLon, maxLat));
                }
                if (data.read() != -1) throw new IOException("Trailing supplemental lake data");
            }
            LAKES = List.copyOf(lakes);
        } catch (IOException error) {
            // Any read or validation failure makes the class fail to initialise, so a partial lake
            // list is never used.
            throw new ExceptionInInitializerError(error);
        }
    }

    record Lake(String name, double level, List<double[]> rings,
                double west, double south, double east, double north) {
        boolean contains(double latitude, double longitude) {
            // The box check rejects most points before the polygon test runs.
            if (latitude < south || latitude > north || longitude < west || longitude > east)
                return false;
            boolean inside = false;
            // One even-odd count over all rings together: a point inside an inner ring that lies
            // within the outer ring toggles twice and ends up outside. j starts at the last point,
            // so each ring's closing edge from last to first is also tested.
            for (double[] ring : rings)
                for (int i = 0, j = ring.length - 2; i < ring.length; j = i, i += 2)
                    if ((ring[i + 1] > latitude) != (ring[j + 1] > latitude)
                            && longitude < (ring[j] - ring[i])
                            * (latitude - ring[i + 1]) / (ring[j + 1] - ring[i + 1])
                            + ring[i])
                        inside = !inside;
            return inside;
        }

        boolean intersects(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
            // Closed intervals, so boxes that only touch count as intersecting.
            return maxLatitude >= south && minLatitude <= north && maxLongitude >= west && minLongitude <= east;
        }
    }

    // Sample kinds 0, 2 and 3 are kept; other samples inside a lake become kind 3 at the lake level.
    static GeoData.Sample apply(GeoData.Sample base, double latitude, double longitude) {
        if (base.kind() == 0 || base.kind() == 2 || base.kind() == 3) return base;
        // The first lake in file order that contains the point wins; the new sample keeps the base
        // elevation.
        for (Lake lake : LAKES)
            if (lake.contains(latitude, longitude))
                return new GeoData.Sample(base.elevation(), 3, lake.level(), 210);
        return base;
    }

    /**
     * Takes south, north, west, east in that order, matching the record's latitude-then-longitude
     * arguments.
     */
    static boolean intersects(double south, double north, double west, double east) {
        for (Lake lake : LAKES)
            if (lake.intersects(south, north, west, east)) return true;
        return false;
    }
}
