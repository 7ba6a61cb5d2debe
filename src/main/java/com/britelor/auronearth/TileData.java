/*
 * Serves elevation, water and land-cover samples from a grid of 2592 five-degree tiles, each
 * stored as a gzip blob whose length and SHA-256 come from an index that the constructor checks.
 * Lookups go through tile(), which returns the volatile hot tile or an LRU cache entry, or else
 * calls request() to queue a load on one daemon worker thread. Concurrent requests for one tile
 * share a single future, and a failed load is replayed for 30 seconds. load() takes bytes from the
 * offline ZIP, the disk cache or the tile URL, in that order, verifies them and decodes them into
 * a Tile with block-compressed mask grids. The constructor's coverage flags decide contains(), how
 * samples are remapped and which nearest point edge lookups borrow, while cache, failure and
 * budget state is guarded by this object's monitor until close() ends the service.
 */
package com.britelor.auronearth;

import it.unimi.dsi.fastutil.ints.Int2ObjectLinkedOpenHashMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

public final class TileData extends GeoData implements AutoCloseable {
    /**
     * Index version required when not in europe mode; europe mode requires europe-v1 instead.
     */
    public static final String VERSION = "middle-east500-v1";
    /**
     * Mask cells per tile side: 5 degrees at the 240 cells per degree that maskIndex scales by.
     */
    private static final int MASK = 1200;
    /**
     * Elevation posts per side for full tiles: 5 degrees at 120 per degree plus one, so both tile
     * edges have posts.
     */
    private static final int ELEV = 601;
    /**
     * 1,440,000 cells in each hydro, cover and lake grid.
     */
    private static final int CELLS = MASK * MASK;
    /**
     * Raw decoded size of a full tile: 601*601*2 = 722,402 height bytes, plus 1,440,000 each for
     * hydro and cover and 2,880,000 for lake shorts; the memory limit must hold at least this
     * much.
     */
    private static final long TILE_BYTES = 6482402L;
    private final Path root;
    private final Path packPath;
    private final URI base;
    private final BooleanSupplier mainThread;
    private final long memoryLimit;
    private final long diskLimit;
    /**
     * Sum of memoryBytes() over cached tiles, changed only under the monitor and brought back to
     * at most memoryLimit after each insert.
     */
    private long resident;
    /**
     * Bytes of finished .aet.gz files, counted at start and reserved before each download is
     * written.
     */
    private long diskBytes;
    /**
     * Holds the version, the tile count and, for each id, an entry of the form "sha256hex,length"
     * for its compressed file.
     */
    private final Properties index = new Properties();
    private final ZipFile archive;
    /**
     * Access order is LRU: hits move a tile to the end, and eviction removes from the front.
     */
    private final Int2ObjectLinkedOpenHashMap<Tile> cache = new Int2ObjectLinkedOpenHashMap<>();
    /**
     * Loads in progress, so that repeated requests for one id share one future until the worker
     * finishes.
     */
    private final Map<Integer, CompletableFuture<Tile>> inflight = new HashMap<>();
    /**
     * A failed future, together with the nanoTime until which request() returns it instead of
     * trying the load again.
     */
    private record Failure(long until, CompletableFuture<Tile> result) {}
    private final Map<Integer, Failure> failures = new HashMap<>();
    private final ThreadPoolExecutor workers;
    private final HttpClient http;
    /**
     * Last tile served, read without locking by ready() and tile() as a fast path; it is cleared
     * on eviction, release or close.
     */
    private volatile Tile hot;
    /**
     * Set only by close(); request() and the worker read it under the monitor.
     */
    private volatile boolean closed;
    public final boolean europe;
    public final boolean combined;
    public final boolean russia;
    public final boolean world;
    /**
     * Coverage box derived from the flags; contains() tests it and hasHydroBounds() clamps to it.
     */
    private final double minLat;
    private final double maxLat;
    private final double minLon;
    private final double maxLon;
    public final boolean compact;
    private String baseFingerprint;
    private CompletableFuture<WaterGrid> waterGrid;

    /**
     * Empty unless compact; otherwise it embeds the hash of the pack's base index, so that
     * different base indexes give different signatures.
     */
    public String compactSignature() { return compact ? "|standard-data-v1|" + baseFingerprint + "|" : ""; }

    /**
     * Each shorter constructor passes false for the flags it omits.
     */
    public TileData(Path root, Path packPath, URI base, long memoryLimit, long diskLimit,
                    BooleanSupplier mainThread) throws IOException {
        this(root, packPath, base, memoryLimit, diskLimit, mainThread, false);
    }

    public TileData(Path root, Path packPath, URI base, long memoryLimit, long diskLimit,
                    BooleanSupplier mainThread, boolean europe) throws IOException {
        this(root, packPath, base, memoryLimit, diskLimit, mainThread, europe, false);
    }

    TileData(Path root, Path packPath, URI base, long memoryLimit, long diskLimit,
             BooleanSupplier mainThread, boolean europe, boolean compact) throws IOException {
        this(root, packPath, base, memoryLimit, diskLimit, mainThread, europe, compact, false);
    }

    TileData(Path root, Path packPath, URI base, long memoryLimit, long diskLimit,
             BooleanSupplier mainThread, boolean europe, boolean compact,
             boolean combined) throws IOException {
        this(root, packPath, base, memoryLimit, diskLimit, mainThread, europe, compact, combined, false);
    }

    TileData(Path root, Path packPath, URI base, long memoryLimit, long diskLimit,
             BooleanSupplier mainThread, boolean europe, boolean compact,
             boolean combined, boolean russia) throws IOException {
        this(root, packPath, base, memoryLimit, diskLimit, mainThread, europe, compact, combined, russia, false);
    }

    TileData(Path root, Path packPath, URI base, long memoryLimit, long diskLimit,
             BooleanSupplier mainThread, boolean europe, boolean compact,
             boolean combined, boolean russia, boolean world) throws IOException {
        this.world = world;
        this.russia = russia;
        this.combined = combined;
        this.compact = compact;
        this.europe = europe;
        // Worked bounds: no flags gives latitude 10..48 and longitude 22..65; europe gives 34..72
        // and -25..60; combined gives 10..72 and -25..65. russia widens longitude to -180..180 and
        // maximum latitude to 83, and world sets latitude to -90..90.
        this.minLat = world ? -90 : europe ? 34 : 10;
        this.maxLat = world ? 90 : (russia ? 83 : (europe || combined ? 72 : 48));
        this.minLon = russia ? -180 : (europe || combined ? -25 : 22);
        this.maxLon = russia ? 180 : (europe ? 60 : 65);
        this.root = root;
        this.packPath = packPath.toAbsolutePath();
        this.base = base;
        this.mainThread = mainThread;
        this.memoryLimit = memoryLimit;
        this.diskLimit = diskLimit;
        // A cap below TILE_BYTES could never keep a decoded tile, so it is rejected before any
        // directory or file is created.
        if (memoryLimit < TILE_BYTES || diskLimit < 1) {
            throw new IllegalArgumentException("Tile memory must allow at least one 6 MiB tile and disk cache must be positive");
        }
        Files.createDirectories(root.resolve("tiles"));
        // In compact mode the index is read from base-index.properties inside the pack, and its
        // EgyptMountainData.sha hash becomes the fingerprint. The version is set here rather than
        // read, so the check below effectively tests only the tile count.
        if (compact) {
            try (ZipFile compactBase = new ZipFile(packPath.toFile());
                 InputStream in = compactBase.getInputStream(compactBase.getEntry("base-index.properties"))) {
                byte[] bytes = in.readAllBytes();
                baseFingerprint = EgyptMountainData.sha(bytes);
                index.load(new ByteArrayInputStream(bytes));
            }
            index.setProperty("version", europe ? "europe-v1" : VERSION);
        } else try (InputStream in = Files.newInputStream(root.resolve("index.properties"))) {
            index.load(in);
        }
        if (!(europe ? "europe-v1" : VERSION).equals(index.getProperty("version")) ||
                !java.util.Objects.equals("2592", index.getProperty("tiles"))) {
            throw new IOException("Wrong geographic tile index version");
        }
        // Every id from 0 to 2591 (72 columns by 36 rows) needs 64 lowercase hex digits, a comma
        // and a length in 1..2,000,000. checked() and readBounded() parse entries without checking
        // them again.
        for (int tile = 0; tile < 2592; tile++) {
            String entry = index.getProperty("" + tile, "");
            if (!entry.matches("[a-f0-9]{64},[0-9]+")) {
                throw new IOException("Incomplete tile index: " + tile);
            }
            long len = Long.parseLong(entry.split(",")[1]);
            if (len <= 0 || len > 2000000L) {
                throw new IOException("Invalid tile length");
            }
        }
        // Without a regular file at packPath, tiles come only from the disk cache or the URL.
        this.archive = Files.isRegularFile(packPath) ? new ZipFile(packPath.toFile()) : null;
        // Only finished .aet.gz files count toward starting usage; .tmp files are skipped and
        // unreadable sizes count as zero.
        try (Stream<Path> paths = Files.list(root.resolve("tiles"))) {
            diskBytes = paths.filter(p -> p.toString().endsWith(".aet.gz")).mapToLong(p -> {
                try { return Files.size(p); } catch (IOException e) { return 0; }
            }).sum();
        }
        // One daemon thread runs every load in submission order. The queue holds 2592 tasks, and
        // further submissions throw RejectedExecutionException through AbortPolicy, which
        // request() turns into a failed future.
        this.workers = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(2592), r -> {
            Thread thread = new Thread(r, "AuronEarth-geodata");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy());
        // The water grid request gets the same single worker, the pack and the fingerprint; its
        // future may still be pending when hasWaterBounds() runs.
        this.waterGrid = WaterGrid.request(this.packPath, archive, baseFingerprint, workers);
        // No client is built without a base URL; load() reaches the HTTP branch only when base is
        // set.
        this.http = base == null ? null : HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NORMAL).build();
    }

    /**
     * Gives row*72+column of 5-degree tiles, with row 0 starting at latitude 90 and column 0 at
     * longitude -180. For example, latitude 31.2 gives row floor(58.8/5) = 11, and a wrapped
     * longitude of 29.9 gives column floor(209.9/5) = 41, so the id is 833.
     */
    public static int tileId(double lat, double lon) {
        if (!Double.isFinite(lat) || !Double.isFinite(lon) || lat < -90 || lat > 90) {
            throw new IllegalArgumentException("Invalid geographic coordinate");
        }
        int x = Math.min(71, (int) Math.floor((Projection.wrap(lon) + 180) / 5));
        int y = Math.min(35, Math.max(0, (int) Math.floor((90 - lat) / 5)));
        // Latitude exactly 10 would floor to row 16 and longitude exactly 65 to column 49; both
        // are pulled back so the southern and eastern edges of the inMiddleEast box read tiles
        // inside it.
        if (lat == 10) y = 15;
        if (lon == 65) x = 48;
        return y * 72 + x;
    }

    /**
     * Returns a finished future on a cache hit, the stored failure while it is fresh, the shared
     * in-flight future, or a new future fed by the worker. It is synchronized, so checking and
     * registering in inflight are atomic.
     */
    private synchronized CompletableFuture<Tile> request(int id) {
        if (closed) return CompletableFuture.failedFuture(new IllegalStateException(
                "Geographic data service is closed; a full server restart is required"));
        // getAndMoveToLast both reads the tile and marks it most recently used.
        Tile tile = cache.getAndMoveToLast(id);
        if (tile != null) {
            hot = tile;
            return CompletableFuture.completedFuture(tile);
        }
        // An expired failure is ignored and simply replaced when the new load ends.
        var failure = failures.get(id);
        if (failure != null && System.nanoTime() < failure.until) return failure.result;
        var existing = inflight.get(id);
        if (existing != null) return existing;
        var result = new CompletableFuture<Tile>();
        inflight.put(id, result);
        try {
            workers.execute(() -> {
                try {
                    Tile loaded = load(id);
                    // A tile larger than the whole budget would be evicted right after insertion,
                    // so it fails instead.
                    if (loaded.memoryBytes() > memoryLimit) {
                        throw new IOException("Configured geographic cache cannot hold one decoded tile including its immutable storage; increase data.memory-cache-mib");
                    }
                    synchronized (this) {
                        // Checked under the lock so that a load finishing after close() never
                        // refills the cleared cache.
                        if (closed) throw new IllegalStateException("Geographic data service closed while loading");
                        failures.remove(id);
                        cache.putAndMoveToLast(id, loaded);
                        resident += loaded.memoryBytes();
                        // Evicts the oldest tiles first; the new tile is last and fits on its own,
                        // so the loop stops before removing it.
                        while (resident > memoryLimit) {
                            Tile evicted = cache.removeFirst();
                            resident -= evicted.memoryBytes();
                            if (hot == evicted) hot = null;
                        }
                        hot = loaded;
                    }
                    result.complete(loaded);
                } catch (Throwable e) {
                    synchronized (this) {
                        failures.put(id, new Failure(System.nanoTime()
                                + TimeUnit.SECONDS.toNanos(30), result));
                    }
                    result.completeExceptionally(e);
                } finally {
                    // Removed in finally so that later requests see the cache, the failure record
                    // or nothing, and never a finished future here.
                    synchronized (this) { inflight.remove(id); }
                }
            });
        } catch (RejectedExecutionException e) {
            inflight.remove(id);
            result.completeExceptionally(new IllegalStateException(workers.isShutdown()
                    ? "Geographic data service is closed; a full server restart is required"
                    : "Geographic data loader rejected a request", e));
        }
        return result;
    }

    @Override
    public CompletableFuture<Void> prepare(double latitude, double longitude) {
        // Lets callers start a load early and wait for it; the completed value carries no data.
        return request(tileId(latitude, longitude)).thenApply(tile -> null);
    }

    public String sourceDescription() {
        return archive != null ? "Offline pack: " + packPath
                : base != null ? "Tile URL configured; cache: " + root.toAbsolutePath()
                : "Cache only; no offline pack at " + packPath
                + " and no data.tile-url. Install the data ZIP in plugins/AuronEarth and restart.";
    }

    /**
     * Never starts a load: true only when the tile is already decoded and cached.
     */
    public boolean ready(double latitude, double longitude) {
        int id = tileId(latitude, longitude);
        Tile hotTile = hot;
        if (hotTile != null && hotTile.id == id) return true;
        synchronized (this) { return cache.containsKey(id); }
    }

    /**
     * Serves the hot tile, then a cache hit, and only then asks request(), so repeated lookups in
     * one tile avoid the lock.
     */
    private Tile tile(double latitude, double longitude) {
        int id = tileId(latitude, longitude);
        Tile hotTile = hot;
        if (hotTile != null && hotTile.id == id) return hotTile;
        synchronized (this) {
            Tile cached = cache.getAndMoveToLast(id);
            if (cached != null) {
                hot = cached;
                return cached;
            }
        }
        CompletableFuture<Tile> future = request(id);
        // On the main thread an unfinished load throws instead of blocking. Other threads wait in
        // join(), which rethrows a load failure wrapped in CompletionException.
        if (mainThread.getAsBoolean() && !future.isDone()) {
            throw new IllegalStateException("Geographic tile is loading asynchronously; retry when ready. No terrain fallback was generated.");
        }
        return future.join();
    }

    /**
     * Accepts bytes only if both their length and their lowercase SHA-256 hex match the index
     * entry for the tile.
     */
    private byte[] checked(byte[] data, int tile) throws IOException {
        String[] record = index.getProperty("" + tile).split(",");
        try {
            if (data.length != Long.parseLong(record[1]) ||
                    !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)).equals(record[0])) {
                throw new IOException("Geographic tile checksum mismatch: " + tile
                        + "; existing cache was not overwritten");
            }
            return data;
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads at most the indexed length plus one byte, so a longer stream fails the length check
     * instead of being read in full. For example, an entry of 1000 allows 1001 bytes, and getting
     * all 1001 is a mismatch.
     */
    private byte[] readBounded(InputStream input, int tile) throws IOException {
        int limit = Integer.parseInt(index.getProperty("" + tile).split(",")[1]) + 1;
        return checked(input.readNBytes(limit), tile);
    }

    /**
     * Source order is the pack entry, then the cached file, then the URL; a tile present in the
     * pack wins even when a cached copy exists.
     */
    private Tile load(int tile) throws Exception {
        Path path = root.resolve("tiles/" + tile + ".aet.gz");
        byte[] compressed;
        var entry = archive == null ? null : archive.getEntry("tiles/" + tile + ".aet.gz");
        if (entry != null) {
            try (InputStream in = archive.getInputStream(entry)) {
                compressed = readBounded(in, tile);
            }
        } else if (Files.exists(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                compressed = readBounded(in, tile);
            }
        } else if (archive != null) {
            throw new IOException("Tile missing from offline pack: " + tile);
        } else if (base == null) {
            throw new IOException("Geographic tile " + tile
                    + " unavailable: install the separate " + VERSION
                    + " data pack or configure data.tile-url. Existing Minecraft chunks remain usable.");
        } else {
            HttpRequest request = HttpRequest.newBuilder(base.resolve("tiles/" + tile + ".aet.gz"))
                    .timeout(Duration.ofSeconds(30)).GET().build();
            HttpResponse<InputStream> response = http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body()) {
                // Checked inside try-with-resources, so the body stream is closed on an error
                // status as well.
                if (response.statusCode() != 200) throw new IOException("Tile server HTTP " + response.statusCode());
                compressed = readBounded(body, tile);
            }
            // The reservation is made before writing; a download that would pass diskLimit fails
            // without touching the cache and is then replayed like any other failure.
            synchronized (this) {
                if (diskBytes + compressed.length > diskLimit) {
                    throw new IOException("Geographic disk cache limit reached; increase data.disk-cache-mib. Cached tiles were retained.");
                }
                diskBytes += compressed.length;
            }
            // Writes to a uniquely named temporary file and then moves it without
            // REPLACE_EXISTING, so a complete file at the final path is never overwritten.
            Path temporary = root.resolve("tiles/" + tile + "-" + UUID.randomUUID() + ".tmp");
            try {
                Files.write(temporary, compressed, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE);
                Files.move(temporary, path);
            } catch (FileAlreadyExistsException e) {
                try (InputStream existing = Files.newInputStream(path)) { readBounded(existing, tile); }
                synchronized (this) { diskBytes -= compressed.length; }
            } catch (IOException e) {
                synchronized (this) { diskBytes -= compressed.length; }
                throw e;
            } finally {
                // After a successful move the temporary file no longer exists, so this only cleans
                // up after a failure.
                Files.deleteIfExists(temporary);
            }
        }
        // Layout after gunzip, big-endian: four header ints, size, size*size heights, CELLS hydro
        // bytes, CELLS cover bytes, CELLS lake shorts, then end of stream.
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                new GZIPInputStream(new ByteArrayInputStream(compressed))))) {
            // The header must name this tile's column and row; for id 833 these are 833 % 72 = 41
            // and 833 / 72 = 11.
            if (in.readInt() != 0x41455431 || in.readInt() != tile % 72 || in.readInt() != tile / 72
                    || in.readInt() != MASK) {
                throw new IOException("Invalid tile header");
            }
            int size = in.readInt();
            // Compact packs may carry 101-post height grids, which Tile.sample scales by
            // (size-1)/5 = 20 posts per degree.
            if (size != ELEV && !(compact && size == 101)) {
                throw new IOException("Invalid tile elevation size");
            }
            short[] heights = readShorts(in, size * size);
            for (short h : heights) if (h < -12000 || h > 9000) throw new IOException("Invalid elevation");
            byte[] hydro = new byte[CELLS];
            byte[] cover = new byte[CELLS];
            in.readFully(hydro);
            in.readFully(cover);
            short[] lakeElevations = readShorts(in, CELLS);
            // Hydro values are restricted to 0..3, the only values classify() and the water scans
            // handle directly.
            for (byte value : hydro) if (value < 0 || value > 3) throw new IOException("Invalid water mask");
            // Any extra byte after the lake grid rejects the tile, so a file with a wrong layout
            // cannot decode by chance.
            if (in.read() != -1) throw new IOException("Trailing tile bytes");
            return new Tile(tile, size, heights, new ByteGrid(hydro), new ByteGrid(cover),
                    new ShortGrid(lakeElevations));
        }
    }

    /**
     * Reads count big-endian shorts in chunks of up to 4096 through an 8 KiB buffer, as ByteBuffer
     * is big-endian by default; readFully throws EOFException if the stream ends early.
     */
    static short[] readShorts(DataInputStream in, int count) throws IOException {
        short[] values = new short[count];
        byte[] buffer = new byte[8192];
        for (int offset = 0; offset < count;) {
            int shorts = Math.min(buffer.length / 2, count - offset);
            in.readFully(buffer, 0, shorts * 2);
            ByteBuffer.wrap(buffer, 0, shorts * 2).asShortBuffer().get(values, offset, shorts);
            offset += shorts;
        }
        return values;
    }

    /**
     * Compresses a 1200x1200 byte grid into 75x75 blocks of 16x16. A block where all cells are the
     * same is stored in slots as a negative marker, and any other block gets an index into detail.
     * The whole grid is kept as a single constant or as the raw array when either costs less.
     */
    static final class ByteGrid {
        private static final int BLOCKS = MASK / 16;
        final byte[] dense;
        final int[] slots;
        final byte[][] detail;
        final byte constant;
        final long bytes;

        ByteGrid(byte[] source) {
            if (source.length != CELLS) throw new IllegalArgumentException("Wrong native grid size");
            int[] map = new int[BLOCKS * BLOCKS];
            var details = new ArrayList<byte[]>();
            // Fixed overhead: a 128-byte header plus 4 bytes for each of the 5625 slots, which is
            // 22,628 bytes.
            long retained = 128L + 4L * map.length;
            boolean uniform = true;
            byte first = source[0];
            for (int by = 0; by < BLOCKS; by++) for (int bx = 0; bx < BLOCKS; bx++) {
                int block = by * BLOCKS + bx, start = by * 16 * MASK + bx * 16;
                byte value = source[start]; boolean same = true;
                for (int y = 0; same && y < 16; y++) for (int x = 0; same && x < 16; x++)
                    same = source[start + y * MASK + x] == value;
                if (same) {
                    // The complement of the unsigned value is always negative: byte -5 is 251
                    // unsigned and is stored as -252. get() uses the sign to tell this apart from
                    // a detail index, which is 0 or more.
                    map[block] = ~Byte.toUnsignedInt(value);
                    uniform &= value == first;
                } else {
                    uniform = false;
                    byte[] detail = new byte[16 * 16];
                    for (int y = 0; y < 16; y++) System.arraycopy(source, start + y * MASK, detail, y * 16, 16);
                    map[block] = details.size(); details.add(detail);
                    retained += 16L * 16L + 48L;
                }
            }
            constant = first;
            if (uniform) {
                // A grid with one value everywhere keeps only constant, and 80 is the fixed
                // estimate that memoryBytes() adds for it.
                dense = null; slots = null; detail = null; bytes = 80;
            } else if (retained >= CELLS + 128L) {
                dense = source; slots = null; detail = null; bytes = CELLS + 128L;
            } else {
                dense = null; slots = map; detail = details.toArray(byte[][]::new); bytes = retained;
            }
        }

        /**
         * Splits a flat index into its block and the offset inside it; for example, index 1201 is
         * y 1, x 1, block 0, offset 17.
         */
        byte get(int index) {
            if (dense != null) return dense[index];
            if (slots == null) return constant;
            int y = index / MASK, x = index - y * MASK;
            return get(index, (y >> 4) * BLOCKS + (x >> 4), (y & 15) * 16 + (x & 15));
        }

        /**
         * Callers that read several grids at one cell compute block and offset once and pass them
         * to each grid.
         */
        byte get(int index, int block, int blockIndex) {
            if (dense != null) return dense[index];
            if (slots == null) return constant;
            int slot = slots[block];
            return slot < 0 ? (byte) ~slot : detail[slot][blockIndex];
        }
    }

    /**
     * Same block layout as ByteGrid for shorts. A uniform marker sets the sign bit above the
     * unsigned value, and the short cast keeps only the low 16 bits: -1 is stored as 0x8000FFFF
     * and read back as -1.
     */
    static final class ShortGrid {
        private static final int BLOCKS = MASK / 16;
        final short[] dense;
        final int[] slots;
        final short[][] detail;
        final short constant;
        final long bytes;

        ShortGrid(short[] source) {
            if (source.length != CELLS) throw new IllegalArgumentException("Wrong native grid size");
            int[] map = new int[BLOCKS * BLOCKS];
            var details = new ArrayList<short[]>();
            long retained = 128L + 4L * map.length;
            boolean uniform = true;
            short first = source[0];
            for (int by = 0; by < BLOCKS; by++) for (int bx = 0; bx < BLOCKS; bx++) {
                int block = by * BLOCKS + bx, start = by * 16 * MASK + bx * 16;
                short value = source[start]; boolean same = true;
                for (int y = 0; same && y < 16; y++) for (int x = 0; same && x < 16; x++)
                    same = source[start + y * MASK + x] == value;
                if (same) {
                    map[block] = 0x80000000 | Short.toUnsignedInt(value); uniform &= value == first;
                } else {
                    uniform = false;
                    short[] detail = new short[16 * 16];
                    for (int y = 0; y < 16; y++) System.arraycopy(source, start + y * MASK, detail, y * 16, 16);
                    map[block] = details.size(); details.add(detail); retained += 16 * 16 * 2L + 48L;
                }
            }
            constant = first;
            if (uniform) {
                dense = null; slots = null; this.detail = null; bytes = 80;
            } else if (retained >= CELLS * 2L + 128L) {
                dense = source; slots = null; this.detail = null; bytes = CELLS * 2L + 128L;
            } else {
                dense = null; slots = map; this.detail = details.toArray(short[][]::new); bytes = retained;
            }
        }

        short get(int index) {
            if (dense != null) return dense[index];
            if (slots == null) return constant;
            int y = index / MASK, x = index - y * MASK;
            return get(index, (y >> 4) * BLOCKS + (x >> 4), (y & 15) * 16 + (x & 15));
        }

        short get(int index, int block, int blockIndex) {
            if (dense != null) return dense[index];
            if (slots == null) return constant;
            int slot = slots[block];
            return slot < 0 ? (short) slot : detail[slot][blockIndex];
        }
    }

    /**
     * A decoded tile: a heights grid of size by size, plus three masks of MASK by MASK, all laid
     * out from the northwest corner.
     */
    private record Tile(int id, int size, short[] heights, ByteGrid hydro, ByteGrid cover,
                        ShortGrid lakes) {
        /**
         * Heights are always held raw; the masks add their compressed estimates.
         */
        long memoryBytes() { return 128L + heights.length * 2L + hydro.bytes + cover.bytes + lakes.bytes; }
        /**
         * For id 833, west is -180 + 41*5 = 25 and north is 90 - 11*5 = 35, so latitude 31.2 gives
         * row (35-31.2)*240 = 912. Points outside the tile are clamped to its edge cells.
         */
        int maskIndex(double latitude, double longitude) {
            double west = -180 + id % 72 * 5, north = 90 - id / 72 * 5;
            int px = Math.max(0, Math.min(MASK - 1, (int) ((Projection.wrap(longitude) - west) * 240)));
            int py = Math.max(0, Math.min(MASK - 1, (int) ((north - latitude) * 240)));
            return py * MASK + px;
        }
        /**
         * Interpolates height bilinearly from the four posts around the point, and reads hydro,
         * cover and lake values from the single mask cell that contains it.
         */
        Sample sample(double latitude, double longitude) {
            double west = -180 + id % 72 * 5, north = 90 - id / 72 * 5;
            double fx = size == ELEV
                    ? Math.max(0, Math.min(ELEV - 1.0, (Projection.wrap(longitude) - west) * 120))
                    : Math.max(0, Math.min(size - 1.0, (Projection.wrap(longitude) - west) * (size - 1) / 5));
            double fy = size == ELEV
                    ? Math.max(0, Math.min(ELEV - 1.0, (north - latitude) * 120))
                    : Math.max(0, Math.min(size - 1.0, (north - latitude) * (size - 1) / 5));
            // x0 and y0 are capped at size-2 so that the +1 neighbours stay inside the grid on the
            // south and east edges, where tx or ty becomes 1.
            int x0 = Math.min(size - 2, (int) fx), y0 = Math.min(size - 2, (int) fy);
            double tx = fx - x0, ty = fy - y0;
            double elevation = (1 - ty) * ((1 - tx) * heights[y0 * size + x0] + tx * heights[y0 * size + x0 + 1])
                    + ty * ((1 - tx) * heights[(y0 + 1) * size + x0] + tx * heights[(y0 + 1) * size + x0 + 1]);
            int px = Math.max(0, Math.min(MASK - 1, (int) ((Projection.wrap(longitude) - west) * 240)));
            int py = Math.max(0, Math.min(MASK - 1, (int) ((north - latitude) * 240)));
            int index = py * MASK + px;
            int y = index / MASK, x = index - y * MASK;
            int block = (y >> 4) * (MASK / 16) + (x >> 4);
            int blockIndex = (y & 15) * 16 + (x & 15);
            int rawCover = Byte.toUnsignedInt(cover.get(index, block, blockIndex));
            int kind = classify(hydro.get(index, block, blockIndex), rawCover);
            double waterLevel = lakes.get(index, block, blockIndex);
            // Short.MIN_VALUE marks a cell with no lake level, and the interpolated ground
            // elevation is used instead.
            waterLevel = waterLevel == Short.MIN_VALUE ? elevation : waterLevel;
            return new Sample(elevation, kind, waterLevel, rawCover);
        }
        /**
         * Same interpolation as sample(), without reading the masks.
         */
        double elevation(double latitude, double longitude) {
            double west = -180 + id % 72 * 5, north = 90 - id / 72 * 5;
            double fx = size == ELEV
                    ? Math.max(0, Math.min(ELEV - 1.0, (Projection.wrap(longitude) - west) * 120))
                    : Math.max(0, Math.min(size - 1.0, (Projection.wrap(longitude) - west) * (size - 1) / 5));
            double fy = size == ELEV
                    ? Math.max(0, Math.min(ELEV - 1.0, (north - latitude) * 120))
                    : Math.max(0, Math.min(size - 1.0, (north - latitude) * (size - 1) / 5));
            int x0 = Math.min(size - 2, (int) fx), y0 = Math.min(size - 2, (int) fy);
            double tx = fx - x0, ty = fy - y0;
            return (1 - ty) * ((1 - tx) * heights[y0 * size + x0] + tx * heights[y0 * size + x0 + 1])
                    + ty * ((1 - tx) * heights[(y0 + 1) * size + x0] + tx * heights[(y0 + 1) * size + x0 + 1]);
        }
    }

    /**
     * Checks only the hydro value 2 at the cell, with no coverage check, and may block or throw as
     * tile() does.
     */
    boolean mappedRiver(double latitude, double longitude) {
        Tile tile = tile(latitude, longitude);
        return tile.hydro.get(tile.maskIndex(latitude, longitude)) == 2;
    }

    int rawCover(double latitude, double longitude) {
        Tile tile = tile(latitude, longitude);
        int i = tile.maskIndex(latitude, longitude);
        // Packs hydro into bits 8..15 and cover into bits 0..7; for example, hydro 1 with cover
        // 210 gives 466.
        return Byte.toUnsignedInt(tile.hydro.get(i)) << 8 | Byte.toUnsignedInt(tile.cover.get(i));
    }

    /**
     * Hydro 0, 2 and 3 decide the kind on their own; any other hydro value is classified by cover.
     * The order matters: 210 and 220 are tested before the rule for 200 and above, so they give 4
     * and 6 rather than 1, and unlisted covers give 4.
     */
    public static int classify(int hydro, int cover) {
        if (hydro == 0) return 0;
        if (hydro == 2) return 2;
        if (hydro == 3) return 3;
        if (cover == 210) return 4;
        if (cover == 220) return 6;
        if (cover == 160 || cover == 170 || cover == 180) return 8;
        if (cover >= 50 && cover <= 100) return 7;
        if (cover == 120 || cover == 121 || cover == 122 || cover == 140) return 9;
        if (cover >= 200 || cover == 150 || cover == 152 || cover == 153) return 1;
        if (cover == 10 || cover == 11 || cover == 12 || cover == 20 || cover == 30 || cover == 40) return 5;
        return 4;
    }

    /**
     * Outside world mode, a combined instance also requires the point to be in the union of the
     * two boxes, or in the Russia envelope when russia is set.
     */
    @Override public boolean contains(double latitude, double longitude) {
        return Double.isFinite(latitude) && Double.isFinite(longitude) &&
                latitude >= minLat && latitude <= maxLat &&
                longitude >= minLon && longitude <= maxLon &&
                (world || (!combined || inUnion(latitude, longitude) ||
                        (russia && inRussiaEnvelope(latitude, longitude))));
    }

    @Override public Sample sample(double latitude, double longitude) {
        if (!contains(latitude, longitude)) {
            throw new IllegalArgumentException("Outside installed geographic coverage");
        }
        Sample sample = tile(latitude, longitude).sample(latitude, longitude);
        // In world mode outside the union, kinds 8 and 9 become 4, and kind 1 becomes 10 with
        // cover 200 above 1500 m or at latitude 60 or beyond.
        if (world && !inUnion(latitude, longitude)) {
            if (sample.kind() == 8 || sample.kind() == 9) {
                return new Sample(sample.elevation(), 4, sample.lake(), sample.cover());
            }
            if (sample.kind() == 1 && (sample.elevation() > 1500 || Math.abs(latitude) >= 60)) {
                return new Sample(sample.elevation(), 10, sample.lake(), 200);
            }
            return sample;
        }
        // Remapping applies in europe mode, in combined mode where europePolicy holds, and for
        // russia outside the union. Kinds 0, 2 and 3 are never changed, and in all other cases the
        // sample is returned as it is.
        if ((!europe && (!combined || !europePolicy(latitude, longitude))
                && (!russia || inUnion(latitude, longitude))) ||
                sample.kind() == 0 || sample.kind() == 2 || sample.kind() == 3) return sample;
        int kind = sample.kind(), cover = sample.cover();
        if (kind == 8 || kind == 9) { kind = 4; cover = 130; }
        if (kind == 1) {
            // Kind 1 above 900 m becomes 10 with cover 200, and below that becomes 4 with cover
            // 130, the same cover given to the former kinds 8 and 9.
            kind = sample.elevation() > 900 ? 10 : 4;
            cover = kind == 10 ? 200 : 130;
        }
        return new Sample(sample.elevation(), kind, sample.lake(), cover);
    }

    /**
     * Two boxes, the second covering longitudes -180..-169 west of the antimeridian.
     */
    static boolean inRussiaEnvelope(double latitude, double longitude) {
        return latitude >= 41 && latitude <= 83 && longitude >= 19 && longitude <= 180
                || latitude >= 60 && latitude <= 72 && longitude >= -180 && longitude <= -169;
    }

    static boolean inEurope(double latitude, double longitude) {
        return latitude >= 34 && latitude <= 72 && longitude >= -25 && longitude <= 60;
    }

    static boolean inMiddleEast(double latitude, double longitude) {
        return latitude >= 10 && latitude <= 48 && longitude >= 22 && longitude <= 65;
    }

    static boolean inUnion(double latitude, double longitude) {
        return inEurope(latitude, longitude) || inMiddleEast(latitude, longitude);
    }

    /**
     * Where the boxes overlap (latitude 34..48, longitude 22..60), the europe rule applies only at
     * latitude 40 or more or at longitude below 30; for example, (35, 35) is excluded.
     */
    static boolean europePolicy(double latitude, double longitude) {
        return inEurope(latitude, longitude)
                && (!inMiddleEast(latitude, longitude) || latitude >= 40 || longitude < 30);
    }

    /**
     * Returns the point unchanged when covered, or else the nearest clamped point in a coverage
     * box, with longitude gaps scaled by cos(latitude) so that distances are roughly in equal-area
     * terms.
     */
    double[] edgePoint(double latitude, double longitude) {
        if (contains(latitude, longitude)) return new double[] {latitude, longitude};
        if (russia) {
            double[][] boxes = {{34, 72, -25, 60}, {10, 48, 22, 65},
                    {41, 83, 19, 180}, {60, 72, -180, -169}};
            double[] best = null; double bestDistance = Double.POSITIVE_INFINITY;
            // Latitude is limited to ±80 so the longitude weight never collapses toward zero near
            // the poles.
            double metric = Math.cos(Math.toRadians(Math.clamp(latitude, -80, 80)));
            for (double[] b : boxes) {
                double q = Math.clamp(latitude, b[0], b[1]);
                double r = Math.clamp(longitude, b[2], b[3]);
                double distance = (q - latitude) * (q - latitude)
                        + (r - longitude) * (r - longitude) * metric * metric;
                if (distance < bestDistance) { bestDistance = distance; best = new double[] {q, r}; }
            }
            return best;
        }
        double euLat = Math.clamp(latitude, 34, 72), euLon = Math.clamp(longitude, -25, 60);
        double meLat = Math.clamp(latitude, 10, 48), meLon = Math.clamp(longitude, 22, 65);
        double metric = Math.cos(Math.toRadians(Math.clamp(latitude, -80, 80)));
        // On a tie the Europe point is chosen, because the comparison uses <=.
        return (euLat - latitude) * (euLat - latitude) + (euLon - longitude) * (euLon - longitude) * metric * metric
                <= (meLat - latitude) * (meLat - latitude) + (meLon - longitude) * (meLon - longitude) * metric * metric
                ? new double[] {euLat, euLon} : new double[] {meLat, meLon};
    }

    @Override public Sample edgeSample(double latitude, double longitude) {
        // Only combined instances borrow from the nearest edge; other instances pass the point on
        // and get sample()'s exception when it is outside coverage.
        if (combined && !contains(latitude, longitude)) {
            double[] source = edgePoint(latitude, longitude);
            return sample(source[0], source[1]);
        }
        return sample(latitude, longitude);
    }

    @Override public double edgeElevation(double latitude, double longitude) {
        if (combined && !contains(latitude, longitude)) {
            double[] source = edgePoint(latitude, longitude);
            return elevation(source[0], source[1]);
        }
        return elevation(latitude, longitude);
    }

    /**
     * Water samples are returned as they are, and land defers to the superclass only if a river
     * cell lies within a third of the radius in each direction.
     */
    @Override public Sample footprint(double lat, double lon, double radius) {
        Sample sample = sample(lat, lon);
        return sample.kind() == 0 || sample.kind() == 2 || sample.kind() == 3 ? sample
                : hasRiverBounds(lat - radius / 3, lat + radius / 3,
                        lon - radius / 3, lon + radius / 3) ? super.footprint(lat, lon, radius) : sample;
    }

    @Override public int kind(double latitude, double longitude) {
        return sample(latitude, longitude).kind();
    }

    public boolean hasRiverBounds(double minLatitude, double maxLatitude, double minLongitude, double maxLongitude) {
        return hasHydroBounds(minLatitude, maxLatitude, minLongitude, maxLongitude, false);
    }

    /**
     * Uses the precomputed water grid once its future has finished; until then it falls back to
     * scanning tile masks, which may load tiles.
     */
    boolean hasWaterBounds(double minLatitude, double maxLatitude,
                           double minLongitude, double maxLongitude) {
        WaterGrid grid = waterGrid == null ? null : waterGrid.getNow(null);
        return grid == null ? hasHydroBounds(minLatitude, maxLatitude,
                minLongitude, maxLongitude, true) : grid.possibleWater(
                        minLatitude, maxLatitude, minLongitude, maxLongitude);
    }

    /**
     * Returns true on any hydro value 2, and with includeLakes also on 0 or 3, inside the box
     * after clamping it to coverage.
     */
    private boolean hasHydroBounds(double minLatitude, double maxLatitude,
            double minLongitude, double maxLongitude, boolean includeLakes) {
        // Bad or inverted bounds, including a maximum longitude of 180, answer true, so callers
        // treat the area as possibly holding water.
        if (!Double.isFinite(minLatitude + maxLatitude + minLongitude + maxLongitude) ||
                minLatitude > maxLatitude || minLongitude > maxLongitude ||
                minLongitude < -180 || maxLongitude >= 180 ||
                minLatitude < -90 || maxLatitude > 90) return true;
        minLatitude = Math.max(minLat, minLatitude);
        maxLatitude = Math.min(maxLat, maxLatitude);
        minLongitude = Math.max(minLon, minLongitude);
        maxLongitude = Math.min(maxLon, maxLongitude);
        if (minLatitude > maxLatitude || minLongitude > maxLongitude) return false;
        // Bounds spanning the gap between the combined datasets are treated as possible water.
        if (combined && !world && (!(minLatitude >= 34 && maxLatitude <= 72 &&
                minLongitude >= -25 && maxLongitude <= 60) &&
                !(minLatitude >= 10 && maxLatitude <= 48 &&
                minLongitude >= 22 && maxLongitude <= 65))) {
            return true;
        }
        // The tile rows and columns come from tileId at the box edges, taken along the midlines;
        // for example, longitudes 24..31 give columns 40..42.
        double midLat = (minLatitude + maxLatitude) / 2;
        double midLon = (minLongitude + maxLongitude) / 2;
        int columnStart = tileId(midLat, minLongitude) % 72;
        int columnEnd = tileId(midLat, maxLongitude) % 72;
        int rowStart = tileId(maxLatitude, midLon) / 72;
        int rowEnd = tileId(minLatitude, midLon) / 72;
        for (int row = rowStart; row <= rowEnd; row++) {
            for (int column = columnStart; column <= columnEnd; column++) {
                double west = -180 + column * 5, north = 90 - row * 5;
                // The point picked for each tile is the tile centre clamped into the box, so it
                // lies inside both the tile and the box.
                Tile tile = tile(Math.clamp(north - 2.5, minLatitude, maxLatitude),
                        Math.clamp(west + 2.5, minLongitude, maxLongitude));
                // Cell bounds within the tile, clamped to 0..1199 so that the parts of the box
                // outside this tile are left to their own tiles.
                int x0 = (int) Math.clamp((minLongitude - west) * 240, 0, MASK - 1);
                int x1 = (int) Math.clamp((maxLongitude - west) * 240, 0, MASK - 1);
                int y0 = (int) Math.clamp((north - maxLatitude) * 240, 0, MASK - 1);
                int y1 = (int) Math.clamp((north - minLatitude) * 240, 0, MASK - 1);
                for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
                    byte value = tile.hydro.get(y * MASK + x, (y >> 4) * (MASK / 16) + (x >> 4), (y & 15) * 16 + (x & 15));
                    if (value == 2 || includeLakes && (value == 0 || value == 3)) return true;
                }
            }
        }
        return false;
    }

    @Override public double elevation(double latitude, double longitude) {
        if (!contains(latitude, longitude)) {
            throw new IllegalArgumentException("Outside installed geographic coverage");
        }
        return tile(latitude, longitude).elevation(latitude, longitude);
    }

    @Override public double lakeLevel(double latitude, double longitude) {
        return sample(latitude, longitude).lake();
    }

    /**
     * Tests a 5x5 lattice including the corners, skipping uncovered points, so a kind that appears
     * only between lattice points is missed.
     */
    @Override public boolean containsKind(int kind, double lat0, double lat1, double lon0, double lon1) {
        for (int y = 0; y < 5; y++) for (int x = 0; x < 5; x++)
            if (contains(lat0 + (lat1 - lat0) * y / 4, lon0 + (lon1 - lon0) * x / 4) &&
                    kind(lat0 + (lat1 - lat0) * y / 4, lon0 + (lon1 - lon0) * x / 4) == kind) {
                return true;
            }
        return false;
    }

    @Override public synchronized long memoryBytes() { return resident; }

    /**
     * Drops decoded tiles and resets the budget; loads still in flight finish and add their tiles
     * again.
     */
    synchronized void releaseCachedTiles() {
        cache.clear(); hot = null; resident = 0;
    }

    @Override public boolean tiled() { return true; }

    /**
     * Idempotent. State is cleared under the lock first, so a worker that finishes later sees
     * closed and cannot refill the cache.
     */
    @Override public void close() throws IOException {
        List<CompletableFuture<Tile>> pending;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            pending = new ArrayList<>(inflight.values());
            inflight.clear();
            cache.clear();
            hot = null;
            resident = 0;
        }
        // shutdownNow interrupts the worker and drops queued tasks. Their futures were put in
        // inflight before execute, so they are in pending and are failed below.
        workers.shutdownNow();
        // A future that already finished ignores completeExceptionally, so loads that completed
        // just before close keep their results.
        for (CompletableFuture<Tile> future : pending) {
            future.completeExceptionally(new IllegalStateException(
                    "Geographic data service closed"));
        }
        if (http != null) {
            http.shutdownNow();
        }
        if (archive != null) {
            archive.close();
        }
    }
}
