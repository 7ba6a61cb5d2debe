/*
 * Wraps a tile source and a set of elevation tiles. The source decides coverage, kind, lake level
 * and cover. For non-zero kinds, height comes from the elevation tiles, which receive the source
 * elevation as an extra argument. footprint widens a point sample by searching a 3x3 grid for a
 * mapped river. edgeSample pulls points outside a combined source onto its edge before sampling.
 */
package com.britelor.auronearth;

import java.util.concurrent.CompletableFuture;

/**
 * Combines a source tile mask with separate elevation tiles. A mapped river
 * inside a footprint takes precedence over the point sample.
 */
final class HighResolutionData extends GeoData {
    final TileData source;
    final ElevationTiles elevations;

    HighResolutionData(TileData source, ElevationTiles elevations) {
        this.source = source;
        this.elevations = elevations;
    }

    @Override public boolean contains(double lat, double lon) {
        return source.contains(lat, lon);
    }

    @Override public boolean tiled() {
        return true;
    }

    @Override public Sample sample(double lat, double lon) {
        Sample s = source.sample(lat, lon);
        // Kind 0 samples are returned unchanged, keeping the source's own elevation without an
        // elevation-tile lookup.
        if (s.kind() == 0) return s;
        return new Sample(elevations.height(lat, lon, s.elevation()), s.kind(), s.lake(), s.cover());
    }

    @Override public Sample footprint(double lat, double lon, double spacing) {
        Sample s = source.sample(lat, lon);
        if (s.kind() == 0) return s;
        // Kinds 2 and 3 keep the point sample; others look for a mapped river in a 3x3 grid.
        if (s.kind() == 2 || s.kind() == 3)
            return new Sample(elevations.height(lat, lon, s.elevation()), s.kind(), s.lake(), s.cover());
        // Example: spacing 0.03 gives step 0.01, so the nine points are the centre and its
        // neighbours at lat ±0.01 and lon ±0.01, scanned from the lat - step row upward, west to
        // east within each row.
        double step = spacing / 3.0;
        for (int dr = -1; dr <= 1; dr++) {
            for (int dc = -1; dc <= 1; dc++) {
                double clat = lat + dr * step;
                double clon = lon + dc * step;
                // contains is checked first so mappedRiver is only asked about covered points. The
                // first match wins and supplies kind, lake and cover, with its height looked up at
                // the river point rather than the centre.
                if (contains(clat, clon) && source.mappedRiver(clat, clon)) {
                    Sample river = source.sample(clat, clon);
                    return new Sample(elevations.height(clat, clon, river.elevation()), river.kind(),
                            river.lake(), river.cover());
                }
            }
        }
        // With no mapped river among the nine points the result equals sample at the centre.
        return new Sample(elevations.height(lat, lon, s.elevation()), s.kind(), s.lake(), s.cover());
    }

    @Override public Sample edgeSample(double lat, double lon) {
        // Covered points, or any point when the source is not combined, are sampled directly;
        // otherwise edgePoint supplies a replacement lat and lon pair.
        if (!source.combined || source.contains(lat, lon)) return sample(lat, lon);
        double[] edge = source.edgePoint(lat, lon);
        return sample(edge[0], edge[1]);
    }

    /**
     * Goes through sample, so it reflects elevation tiles, while kind and lakeLevel read the
     * source directly.
     */
    @Override public double elevation(double lat, double lon) {
        return sample(lat, lon).elevation();
    }

    @Override public int kind(double lat, double lon) {
        return source.kind(lat, lon);
    }

    @Override public double lakeLevel(double lat, double lon) {
        return source.lakeLevel(lat, lon);
    }

    @Override public boolean containsKind(int target, double lat0, double lat1,
                                          double lon0, double lon1) {
        return source.containsKind(target, lat0, lat1, lon0, lon1);
    }

    @Override public long memoryBytes() {
        return source.memoryBytes() + elevations.memoryBytes();
    }

    @Override public CompletableFuture<Void> prepare(double lat, double lon) {
        // The follow-up sample runs on the common pool because runAsync gets no executor. Its
        // result is discarded, and it is skipped if source preparation fails.
        return source.prepare(lat, lon).thenCompose(ignored -> CompletableFuture.runAsync(() ->
                sample(lat, lon)));
    }

    String signature() {
        return elevations.worldSignature();
    }
}
