// Part of the stand-in for the AuronEarth dataset download server (not the real server): builds world.data.
package com.britelor.datasetstandin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes world.data (a zip) from the coarse {@link Earth}, in the layouts the plugin's readers take:
 * <ul>
 * <li>{@code base-index.properties}: {@code tiles=2592} and {@code <id>=<sha256>,<length>} per tile;</li>
 * <li>{@code tiles/<id>.aet.gz}: 5 degree tiles, id = row * 72 + column from the north-west; gzip of big-endian
 * int "AET1", column, row, mask size 1200, elevation size 101, then 101x101 elevation shorts (metres, edge to edge),
 * 1200x1200 hydro bytes (0 sea, 1 land, 2 mapped river, 3 lake), 1200x1200 land cover bytes (ESA CCI codes) and
 * 1200x1200 lake surface shorts (Short.MIN_VALUE where none). The gzip stream is a series of members, so that the
 * runs shared by many tiles (open sea, plain land) are compressed once;</li>
 * <li>{@code biomes/global-v1.bin}: int "GBA1", 2592, then per tile an int length and a gzip of 5625 bytes:
 * 50x50 Koeppen climate classes and 50x50 land covers at 10 per degree, and 25x25 covers at 5 per degree;</li>
 * <li>{@code regional-biomes/} and {@code organic-biomes/}: index.properties (version, source-index-sha256 of the
 * plugin's tile-index.properties, sha256) and a gzip of int "AEB1", 2151, 1901, double 0.02 and one class byte
 * (0 sand, 1 grass, 2 forest, 3 crops, 4 rock, 5 snow) per 0.02 degree cell from 48N 22E;</li>
 * <li>{@code starter/500/}: the prepared 1:500 Cairo spawn ({@link Starter}).</li>
 * </ul>
 * Deterministic: the same inputs give the same bytes.
 */
public final class DatasetBuilder {
    static final int TILES = 2592, MASK = 1200, SIZE = 101, BANDS = MASK / 16;
    private static final LocalDateTime STAMP = LocalDateTime.of(2026, 1, 1, 0, 0);

    private final Earth earth;
    private final Map<Integer, BitSet> rivers = new HashMap<>();
    private final Map<String, byte[]> shared = new ConcurrentHashMap<>();

    private DatasetBuilder(Earth earth) {
        this.earth = earth;
        for (Earth.River river : Earth.RIVERS) stamp(river);
    }

    /** Builds world.data into folder (created if absent) and returns its path. */
    public static Path write(Path folder) throws IOException {
        Files.createDirectories(folder);
        Path target = folder.resolve("world.data");
        Path temporary = Files.createTempFile(folder, "world.data-", ".tmp");
        try {
            try (OutputStream out = Files.newOutputStream(temporary)) {
                new DatasetBuilder(new Earth()).zip(out);
            }
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
        return target;
    }

    /** Usage: DatasetBuilder [folder] — writes folder/world.data (default: the current folder). */
    public static void main(String[] args) throws IOException {
        long start = System.nanoTime();
        Path written = write(Path.of(args.length > 0 ? args[0] : "."));
        System.out.println("Wrote " + written.toAbsolutePath() + " (" + Files.size(written) + " bytes) in "
                + (System.nanoTime() - start) / 1_000_000 + " ms");
    }

    private void zip(OutputStream target) throws IOException {
        byte[][] tiles = new byte[TILES][];
        IntStream.range(0, TILES).parallel().forEach(id -> tiles[id] = tile(id));
        StringBuilder index = new StringBuilder("tiles=2592\n");
        for (int id = 0; id < TILES; id++) index.append(id).append('=').append(sha(tiles[id])).append(',')
                .append(tiles[id].length).append('\n');
        byte[] baseIndex = index.toString().getBytes(StandardCharsets.ISO_8859_1);
        String source = sha(Resources.read("tile-index.properties"));
        byte[] biomes = regionalBiomes();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("base-index.properties", baseIndex);
        for (int id = 0; id < TILES; id++) entries.put("tiles/" + id + ".aet.gz", tiles[id]);
        entries.put("biomes/global-v1.bin", atlas());
        entries.put("regional-biomes/index.properties", properties(
                "version", "middle-east-biomes-v1", "source-index-sha256", source, "sha256", sha(biomes)));
        entries.put("regional-biomes/middle-east-biomes-v1.aeb.gz", biomes);
        entries.put("organic-biomes/index.properties", properties(
                "version", "middle-east-organic-biomes-v1", "source-index-sha256", source, "sha256", sha(biomes)));
        entries.put("organic-biomes/middle-east-organic-biomes-v1.aeb.gz", biomes);
        entries.putAll(new Starter(earth, this).entries(sha(baseIndex), sha(entries.get("biomes/global-v1.bin")),
                sha(biomes)));
        try (ZipOutputStream zip = new ZipOutputStream(target)) {
            zip.setLevel(Deflater.DEFAULT_COMPRESSION);
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                ZipEntry zipEntry = new ZipEntry(entry.getKey());
                zipEntry.setTimeLocal(STAMP);
                zip.putNextEntry(zipEntry);
                zip.write(entry.getValue());
                zip.closeEntry();
            }
        }
    }

    // ---- geographic tiles ----

    /** Marks mapped river cells (240 per degree) on land, per tile. */
    private void stamp(Earth.River river) {
        double radius = Math.max(0.75, river.halfWidth() * 240);
        double[][] course = river.course();
        for (int s = 0; s + 1 < course.length; s++) {
            double[] a = course[s], b = course[s + 1];
            int steps = (int) Math.ceil(Math.max(Math.abs(b[0] - a[0]), Math.abs(b[1] - a[1])) * 480) + 1;
            for (int k = 0; k <= steps; k++) {
                double y = (90 - (a[0] + (b[0] - a[0]) * k / steps)) * 240;
                double x = (a[1] + (b[1] - a[1]) * k / steps + 180) * 240;
                for (int gy = (int) Math.floor(y - radius); gy <= (int) Math.floor(y + radius); gy++) {
                    for (int gx = (int) Math.floor(x - radius); gx <= (int) Math.floor(x + radius); gx++) {
                        double dy = gy + 0.5 - y, dx = gx + 0.5 - x;
                        if (dx * dx + dy * dy > radius * radius || gy < 0 || gy >= 180 * 240) continue;
                        int column = Math.floorMod(gx, 360 * 240);
                        if (earth.kind[(gy >> 4) * Earth.WIDTH + (column >> 4)] != Earth.LAND) continue;
                        int tile = gy / MASK * 72 + column / MASK;
                        rivers.computeIfAbsent(tile, t -> new BitSet(MASK * MASK))
                                .set(gy % MASK * MASK + column % MASK);
                    }
                }
            }
        }
    }

    private byte[] tile(int id) {
        int column = id % 72, row = id / 72;
        double west = -180 + column * 5, north = 90 - row * 5;
        try {
            ByteArrayOutputStream head = new ByteArrayOutputStream(24 + SIZE * SIZE * 2);
            DataOutputStream data = new DataOutputStream(head);
            data.writeInt(0x41455431);
            data.writeInt(column);
            data.writeInt(row);
            data.writeInt(MASK);
            data.writeInt(SIZE);
            for (int y = 0; y < SIZE; y++) {
                for (int x = 0; x < SIZE; x++) {
                    double metres = earth.elevationAt(north - y * 0.05, west + x * 0.05);
                    // Coarser steps where the plugin's vertical scale could not show finer ones keep tiles small.
                    double step = metres < -100 ? 50 : metres < -10 ? 10 : metres < 100 ? 2 : metres < 400 ? 5 : 10;
                    data.writeShort((int) Math.clamp(Math.round(metres / step) * step, -12000, 9000));
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(gzip(head.toByteArray(), Deflater.DEFAULT_COMPRESSION));
            BitSet overlay = rivers.get(id);
            for (int grid = 0; grid < 3; grid++) {
                for (int band = 0; band < BANDS; ) {
                    long value = uniform(id, grid, band, overlay);
                    int end = band + 1;
                    if (value != Long.MIN_VALUE) {
                        while (end < BANDS && uniform(id, grid, end, overlay) == value) end++;
                        for (int left = end - band; left > 0; left -= Integer.highestOneBit(left)) {
                            out.write(run(grid, value, Integer.highestOneBit(left)));
                        }
                    } else {
                        while (end < BANDS && uniform(id, grid, end, overlay) == Long.MIN_VALUE) end++;
                        out.write(gzip(cells(id, grid, band, end, overlay), 1));
                    }
                    band = end;
                }
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value of a grid cell block: 0 hydro, 1 cover, 2 lake surface. */
    private int block(int id, int grid, int blockRow, int blockColumn) {
        int i = (id / 72 * BANDS + blockRow) * Earth.WIDTH + id % 72 * BANDS + blockColumn;
        byte kind = earth.kind[i];
        return switch (grid) {
            case 0 -> kind;
            case 1 -> earth.cover[i] & 0xFF;
            default -> kind == Earth.LAKE ? (int) Math.round(Earth.LAKES[earth.lakeIndex[i]].level()) : Short.MIN_VALUE;
        };
    }

    /** The one value of a 16-row band, or Long.MIN_VALUE when it varies. */
    private long uniform(int id, int grid, int band, BitSet overlay) {
        if (grid < 2 && overlay != null) {
            int next = overlay.nextSetBit(band * 16 * MASK);
            if (next >= 0 && next < (band + 1) * 16 * MASK) return Long.MIN_VALUE;
        }
        int first = block(id, grid, band, 0);
        for (int x = 1; x < BANDS; x++) if (block(id, grid, band, x) != first) return Long.MIN_VALUE;
        return first;
    }

    private byte[] cells(int id, int grid, int from, int to, BitSet overlay) {
        int width = grid == 2 ? 2 : 1;
        byte[] bytes = new byte[(to - from) * 16 * MASK * width];
        int[] blocks = new int[BANDS];
        int p = 0;
        for (int y = from * 16; y < to * 16; y++) {
            if ((y & 15) == 0) for (int x = 0; x < BANDS; x++) blocks[x] = block(id, grid, y >> 4, x);
            for (int x = 0; x < MASK; x++) {
                int value = blocks[x >> 4];
                if (grid < 2 && overlay != null && overlay.get(y * MASK + x)) value = grid == 0 ? 2 : 210;
                if (width == 2) bytes[p++] = (byte) (value >> 8);
                bytes[p++] = (byte) value;
            }
        }
        return bytes;
    }

    /** A gzip member of count (a power of two) uniform bands, shared by every tile that has it. */
    private byte[] run(int grid, long value, int count) {
        return shared.computeIfAbsent(grid + ":" + value + ":" + count, key -> {
            int width = grid == 2 ? 2 : 1;
            byte[] bytes = new byte[count * 16 * MASK * width];
            for (int p = 0; p < bytes.length; p += width) {
                if (width == 2) bytes[p] = (byte) (value >> 8);
                bytes[p + width - 1] = (byte) value;
            }
            return gzip(bytes, 1);
        });
    }

    /** The hydro value (0 sea, 1 land, 2 river, 3 lake) of the 240-per-degree cell holding a point. */
    int hydro(double lat, double lon) {
        int gy = Math.clamp((int) Math.floor((90 - lat) * 240), 0, 180 * 240 - 1);
        int gx = Math.floorMod((int) Math.floor((lon + 180) * 240), 360 * 240);
        BitSet overlay = rivers.get(gy / MASK * 72 + gx / MASK);
        if (overlay != null && overlay.get(gy % MASK * MASK + gx % MASK)) return 2;
        return earth.kind[(gy >> 4) * Earth.WIDTH + (gx >> 4)];
    }

    // ---- climate and cover atlas ----

    private byte[] atlas() throws IOException {
        byte[][] records = new byte[TILES][];
        IntStream.range(0, TILES).parallel().forEach(id -> {
            int tx = id % 72, ty = id / 72;
            byte[] cells = new byte[5625];
            for (int r = 0; r < 50; r++) {
                for (int c = 0; c < 50; c++) {
                    double lat = 90 - (ty * 50 + r + 0.5) / 10, lon = -180 + (tx * 50 + c + 0.5) / 10;
                    int i = earth.index(lat, lon);
                    cells[r * 50 + c] = (byte) Earth.climate(lat, lon, Math.max(0, earth.elevation[i]));
                    cells[2500 + r * 50 + c] = earth.cover[i];
                }
            }
            for (int r = 0; r < 25; r++) {
                for (int c = 0; c < 25; c++) {
                    cells[5000 + r * 25 + c] = earth.cover[earth.index(90 - (ty * 25 + r + 0.5) / 5,
                            -180 + (tx * 25 + c + 0.5) / 5)];
                }
            }
            records[id] = gzip(cells, Deflater.BEST_COMPRESSION);
        });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1195526449);
        out.writeInt(TILES);
        for (byte[] record : records) {
            out.writeInt(record.length);
            out.write(record);
        }
        return bytes.toByteArray();
    }

    // ---- regional biome classes (Middle East window) ----

    private byte[] regionalBiomes() throws IOException {
        int width = 2151, height = 1901;
        byte[] cells = new byte[width * height];
        IntStream.range(0, height).parallel().forEach(y -> {
            for (int x = 0; x < width; x++) {
                int i = earth.index(48 - y * 0.02, 22 + x * 0.02);
                int cover = earth.cover[i] & 0xFF;
                cells[y * width + x] = (byte) (cover == 220 ? 5
                        : cover >= 150 && cover <= 153 || cover >= 200 && cover <= 202
                        ? (earth.elevation[i] > 1500 ? 4 : 0)
                        : cover >= 10 && cover <= 40 ? 3
                        : cover >= 50 && cover <= 100 ? 2
                        : cover == 210 && Earth.climate(48 - y * 0.02, 22 + x * 0.02, 0) == 4 ? 0 : 1);
            }
        });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(cells.length + 32);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1_095_057_969);
        out.writeInt(width);
        out.writeInt(height);
        out.writeDouble(0.02);
        out.write(cells);
        return gzip(bytes.toByteArray(), Deflater.DEFAULT_COMPRESSION);
    }

    // ---- helpers ----

    static byte[] properties(String... keysAndValues) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            text.append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]).append('\n');
        }
        return text.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] gzip(byte[] data, int level) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length / 64 + 64);
        try (GZIPOutputStream out = new GZIPOutputStream(bytes, 65536) {
            { def.setLevel(level); }
        }) {
            out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    static String sha(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The plugin's own bundled files this builder must agree with (digests only). */
    static final class Resources {
        private Resources() {
        }

        /**
         * A file of the plugin's src/main/resources: from the folder named by the system property
         * auronearth.resources, else from the classpath, else from src/main/resources of the working folder or
         * one of its parents.
         */
        static byte[] read(String name) throws IOException {
            String configured = System.getProperty("auronearth.resources");
            if (configured != null) return Files.readAllBytes(Path.of(configured).resolve(name));
            try (InputStream in = DatasetBuilder.class.getResourceAsStream("/" + name)) {
                if (in != null) return in.readAllBytes();
            }
            for (Path dir = Path.of("").toAbsolutePath(); dir != null; dir = dir.getParent()) {
                Path candidate = dir.resolve("src/main/resources").resolve(name);
                if (Files.isRegularFile(candidate)) return Files.readAllBytes(candidate);
            }
            throw new IOException("Cannot find the plugin resource " + name
                    + "; run from the repository or pass -Dauronearth.resources=<src/main/resources>");
        }
    }
}
