/*
 * Decides whether a latitude and longitude lie inside bundled boundaries, and swaps spruce-type
 * biomes that fall outside them for substitutes. The boundaries are read once during class
 * initialisation: a gzip resource is inflated under a size cap, its SHA-256 must occur in
 * SIGNATURE, and its body is parsed into 1800 latitude bands of edge segments. allowed runs an
 * even-odd crossing test against the segments of the point's band, and restrict applies that test
 * only to the keys in SPRUCE.
 */
package com.britelor.auronearth;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.bukkit.block.Biome;

/**
 * Canada and Russia boundaries for spruce-bearing biomes, loaded from a bundled, checksummed
 * resource. Spruce biomes outside them are replaced.
 */
final class SpruceCountries {
    static final String SIGNATURE = "|spruce-countries-v1|40171b9de36d64c6b97c52ed1db34d126286445fa947be61ae0d5ec469413a6c|";
    private static final Set<String> SPRUCE = Set.of(
            "taiga", "snowy_taiga", "old_growth_pine_taiga", "old_growth_spruce_taiga",
            "grove", "snowy_plains", "ice_spikes", "windswept_forest",
            "windswept_hills", "windswept_gravelly_hills");
    /**
     * Filled during class initialisation; a failure in load surfaces as an initialisation error
     * for the class.
     */
    private static final float[][] EDGES = load();

    /** Forces the boundaries to be loaded and verified. */
    static void warm() {
        // Calling this makes the class initialise, so a missing or corrupt resource fails here
        // instead of during generation.
        if (EDGES.length != 1800) throw new IllegalStateException("Invalid spruce country boundaries");
    }

    private static float[][] load() {
        try (InputStream raw = SpruceCountries.class
                .getResourceAsStream("/spruce-canada-russia-v1.bin.gz")) {
            if (raw == null) throw new IOException("Missing Canada/Russia spruce boundary resource");
            byte[] inflated;
            try (GZIPInputStream input = new GZIPInputStream(raw)) {
                // Reads one byte past the cap, so an oversized resource is detected rather than
                // silently truncated.
                inflated = input.readNBytes(4_000_001);
            }
            if (inflated.length > 4_000_000)
                throw new IOException("Oversized spruce boundary resource");
            String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(inflated));
            // The hex digest only has to occur somewhere inside SIGNATURE, which also carries the
            // format tag.
            if (!SIGNATURE.contains(digest))
                throw new IOException("Spruce boundary checksum mismatch");
            try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(inflated))) {
                // Besides the fixed marker, the band count must be exactly 1800: one band per
                // tenth of a degree from -90 to 90.
                if (input.readInt() != 0x53505231 || input.readInt() != 1800)
                    throw new IOException("Invalid spruce boundary header");
                float[][] rows = new float[1800][];
                for (int row = 0; row < rows.length; row++) {
                    int count = input.readInt();
                    if (count < 0 || count > 2000) throw new IOException("Invalid spruce boundary row");
                    // Each segment is four floats: start longitude, start latitude, end longitude,
                    // end latitude.
                    rows[row] = new float[count * 4];
                    for (int value = 0; value < count * 4; value++) rows[row][value] = input.readFloat();
                }
                // The body must end exactly after the last band.
                if (input.read() != -1) throw new IOException("Trailing spruce boundary data");
                return rows;
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load Canada/Russia spruce boundaries", e);
        }
    }

    static boolean allowed(double latitude, double longitude) {
        // Latitude 45.37 gives floor(1353.7) = band 1353; latitude 90 gives 1800 and is rejected
        // below.
        int row = (int) Math.floor((latitude + 90.0) * 10.0);
        if (row < 0 || row >= EDGES.length) return false;
        double normalizedLongitude = Projection.wrap(longitude);
        boolean inside = false;
        float[] edges = EDGES[row];
        for (int segment = 0; segment < edges.length; segment += 4) {
            double fromLongitude = edges[segment];
            double fromLatitude = edges[segment + 1];
            double toLongitude = edges[segment + 2];
            double toLatitude = edges[segment + 3];
            // Toggles for each edge that straddles the latitude and crosses it east of the point,
            // so an odd count means inside; the straddle test also keeps edges of equal end
            // latitudes out of the division.
            if ((fromLatitude > latitude) != (toLatitude > latitude)
                    && normalizedLongitude < fromLongitude
                    + (toLongitude - fromLongitude) * (latitude - fromLatitude)
                    / (toLatitude - fromLatitude)) {
                inside = !inside;
            }
        }
        return inside;
    }

    static Biome restrict(Biome requested, double latitude, double longitude, GlobalBiomes biomes) {
        String key = requested.getKey().getKey();
        // Non-spruce biomes, and points inside the boundaries, keep the requested biome.
        if (!SPRUCE.contains(key) || allowed(latitude, longitude)) return requested;
        return biomes.resolve(switch (key) {
            case "taiga" -> "BIRCH_FOREST";
            case "old_growth_pine_taiga", "old_growth_spruce_taiga" -> "OLD_GROWTH_BIRCH_FOREST";
            case "windswept_forest" -> "FOREST";
            case "windswept_hills", "windswept_gravelly_hills" -> "STONY_PEAKS";
            // snowy_taiga, grove, snowy_plains and ice_spikes all fall through to here.
            default -> "SNOWY_SLOPES";
        });
    }
}
