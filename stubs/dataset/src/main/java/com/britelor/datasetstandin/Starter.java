// Part of the stand-in for the AuronEarth dataset download server (not the real server): the prepared 1:500 spawn.
package com.britelor.datasetstandin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.craftbukkit.chunk.ChunkSerializer;
import org.bukkit.craftbukkit.chunk.RegionFile;

/**
 * starter/500/ of world.data, read by the plugin's PreparedSpawn and AuronEarthPlugin.createReady: the chunks around
 * Cairo on the worldwide 1:500 projection (Projection.earth500: x = R * lon(rad) / 500, z = -R * lat(rad) / 500),
 * the generation settings (settings.yml) the world is opened with, and the generation profile (profile.txt: the
 * world's generation lock) that the plugin rebuilds from those settings and this dataset's digests, so the
 * two must agree. Chunks are vanilla 1.18+ chunk NBT in one Anvil region file.
 */
final class Starter {
    static final double CAIRO_LATITUDE = 30.0444, CAIRO_LONGITUDE = 31.2357;
    static final long SEED = 7181L;
    private static final double R = 6_378_137.0, METRES = 500;
    private static final int RADIUS = 4, SEA = 63, MIN_Y = -64, SECTIONS = 24;
    /** Saved generation settings; only these keys differ from the plugin's defaults. */
    static final String SETTINGS = """
            # Generation settings of the prepared 1:500 Cairo preset (written by the dataset).
            terrain:
              sea-level: 63
              caves: false
              structures:
                enabled: true
              rivers:
                mode: scaled
                width-mode: scaled
            """;

    private final Earth earth;
    private final DatasetBuilder builder;

    Starter(Earth earth, DatasetBuilder builder) {
        this.earth = earth;
        this.builder = builder;
    }

    Map<String, byte[]> entries(String baseIndexSha, String atlasSha, String biomesSha) throws IOException {
        byte[] settings = SETTINGS.getBytes(StandardCharsets.UTF_8);
        byte[] profile = profile(baseIndexSha, atlasSha, biomesSha).getBytes(StandardCharsets.UTF_8);
        int spawnX = (int) Math.floor(R * Math.toRadians(CAIRO_LONGITUDE) / METRES);
        int spawnZ = (int) Math.floor(-R * Math.toRadians(CAIRO_LATITUDE) / METRES);
        int chunkX = spawnX >> 4, chunkZ = spawnZ >> 4;
        String region = "region/" + RegionFile.fileName(chunkX, chunkZ);
        byte[] regionBytes = region(chunkX, chunkZ);
        int spawnY = surface(spawnX, spawnZ)[0] + 1;
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("starter/500/manifest.properties", DatasetBuilder.properties(
                "format", "prepared-spawn-v1", "minecraft", "26.2", "scale", "500",
                "base-index.sha256", baseIndexSha,
                "settings.yml.sha256", DatasetBuilder.sha(settings),
                "profile.txt.sha256", DatasetBuilder.sha(profile),
                "files", region, region + ".sha256", DatasetBuilder.sha(regionBytes),
                "seed", Long.toString(SEED), "spawn-x", Integer.toString(spawnX),
                "spawn-y", Integer.toString(spawnY), "spawn-z", Integer.toString(spawnZ)));
        entries.put("starter/500/settings.yml", settings);
        entries.put("starter/500/profile.txt", profile);
        entries.put("starter/500/" + region, regionBytes);
        return entries;
    }

    /**
     * The generation lock AuronEarthPlugin.bindCombined builds for a worldwide 1:500 world ("world-500") with
     * SETTINGS and this dataset: projection, coverage markers, the tile index digest, sea level, the terrain
     * settings map and mountain options, the pinned river/coast/village/cave/structure choices, the universal
     * height style and landscape, the digests of the bundled biome and lake resources, the global atlas and the
     * regional and organic biome data.
     */
    static String profile(String baseIndexSha, String atlasSha, String biomesSha) throws IOException {
        return "Projection[latitude=0.0, longitude=0.0, metresPerBlock=500.0, global=true]"
                + "|combined-europe-middleeast-v1|"
                + "|russia-envelope-v1||full-earth-v1|-90,90,-180,180|standard-source-ridges|"
                + "|standard-data-v1|" + baseIndexSha + "|"
                + "|" + SEA + "|"
                + "{sea-level=63, caves=false}"
                + "|Options[enabled=true, smoothing=true, erosion=true, slope=true, surfaces=true, amplitude=1.5,"
                + " riverWidth=1, riverDepth=3]"
                + "|river-options-v1|scaled|scaled|0|"
                + "|world-polish-v1|regional|30|true|48|64|12|"
                + "|river-protection-v1|true|6|"
                + "|village-placement-v1|false|2|"
                + "|cave-mode-v1|modern|"
                + "|structures-v1|true|"
                + "|height-style-v1|earthmofte|25.0|50.0|"
                + "|landscape-universal-v1|scale-aware-source-ridges|"
                + "|regional-corrections-v2|" + resourceSha("egypt-turkey-biomes-v2.abc.gz") + "|"
                + "|geographic-biomes-v2|" + resourceSha("ecological-cover-v1.acc.gz") + "|zones-2|"
                + "|freshwater500-v1|depth14|"
                + "|global-biomes-v11|MINECRAFT_STYLE|" + atlasSha + "|"
                + "|regional-biomes-v1|" + biomesSha
                + "|organic-biomes-v1|" + biomesSha + "|2.0|7181|"
                + "|universal-earth-v2|"
                + "|lake-supplement-v1|" + resourceSha("lake-supplement-v1.bin") + "|";
    }

    private static String resourceSha(String name) throws IOException {
        return DatasetBuilder.sha(DatasetBuilder.Resources.read(name));
    }

    /** One region file with the chunks within RADIUS of the spawn chunk (all inside that region). */
    private byte[] region(int chunkX, int chunkZ) throws IOException {
        Path temporary = Files.createTempFile("starter-region", ".mca");
        try {
            try (RegionFile region = new RegionFile(temporary)) {
                for (int cz = chunkZ - RADIUS; cz <= chunkZ + RADIUS; cz++) {
                    for (int cx = chunkX - RADIUS; cx <= chunkX + RADIUS; cx++) {
                        if (cx >> 5 != chunkX >> 5 || cz >> 5 != chunkZ >> 5) continue;
                        region.writeNbt(cx, cz, chunk(cx, cz));
                    }
                }
            }
            byte[] bytes = Files.readAllBytes(temporary);
            // RegionFile stamps write times; the prepared data must be the same on every build.
            java.util.Arrays.fill(bytes, 4096, 8192, (byte) 0);
            return bytes;
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /** {top solid y, water top y or Integer.MIN_VALUE, surface kind: 0 grass, 1 sand, 2 river bed} of a column. */
    private int[] surface(int x, int z) {
        double lat = -Math.toDegrees((z + 0.5) * METRES / R), lon = Math.toDegrees((x + 0.5) * METRES / R);
        int hydro = builder.hydro(lat, lon);
        double metres = earth.elevationAt(lat, lon);
        if (hydro != Earth.LAND) {
            int bed = hydro == 0 ? Math.max(MIN_Y + 5, SEA - 1 + (int) Math.floor(metres / 50)) : SEA - 4;
            return new int[]{Math.min(bed, SEA - 2), SEA - 1, 2};
        }
        int cover = earth.cover[earth.index(lat, lon)] & 0xFF;
        boolean sand = cover >= 200 && cover <= 202 || cover >= 150 && cover <= 153;
        return new int[]{SEA + Math.max(1, (int) Math.round(metres / 25)), Integer.MIN_VALUE, sand ? 1 : 0};
    }

    private String biome(int x, int z) {
        double lat = -Math.toDegrees((z + 0.5) * METRES / R), lon = Math.toDegrees((x + 0.5) * METRES / R);
        int hydro = builder.hydro(lat, lon);
        if (hydro == 2) return "minecraft:river";
        if (hydro == 0) return "minecraft:ocean";
        int cover = earth.cover[earth.index(lat, lon)] & 0xFF;
        return cover >= 200 && cover <= 202 || cover >= 150 && cover <= 153 ? "minecraft:desert" : "minecraft:plains";
    }

    private Map<String, Object> chunk(int cx, int cz) {
        int[][] columns = new int[256][];
        for (int i = 0; i < 256; i++) columns[i] = surface(cx * 16 + (i & 15), cz * 16 + (i >> 4));
        List<Object> sections = new ArrayList<>();
        for (int s = 0; s < SECTIONS; s++) {
            int baseY = MIN_Y + s * 16;
            String[] blocks = new String[4096];
            for (int y = 0; y < 16; y++) {
                for (int i = 0; i < 256; i++) blocks[y * 256 + i] = block(columns[i], baseY + y);
            }
            String[] biomes = new String[64];
            for (int y = 0; y < 4; y++) {
                for (int q = 0; q < 16; q++) {
                    biomes[y * 16 + q] = biome(cx * 16 + (q & 3) * 4 + 2, cz * 16 + (q >> 2) * 4 + 2);
                }
            }
            Map<String, Object> section = new LinkedHashMap<>();
            section.put("Y", (byte) (s + (MIN_Y >> 4)));
            section.put("block_states", paletted(blocks, 4, true));
            section.put("biomes", paletted(biomes, 0, false));
            sections.add(section);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("DataVersion", ChunkSerializer.DATA_VERSION);
        root.put("xPos", cx);
        root.put("yPos", MIN_Y >> 4);
        root.put("zPos", cz);
        root.put("Status", "minecraft:full");
        root.put("LastUpdate", 0L);
        root.put("sections", sections);
        return root;
    }

    private static String block(int[] column, int y) {
        int top = column[0];
        if (y == MIN_Y) return "minecraft:bedrock";
        if (y > top) return column[1] != Integer.MIN_VALUE && y <= column[1] ? "minecraft:water" : "minecraft:air";
        if (y < 0) return "minecraft:deepslate";
        if (y < top - 3) return "minecraft:stone";
        return switch (column[2]) {
            case 1 -> y == top ? "minecraft:sand" : "minecraft:sandstone";
            case 2 -> y == top ? "minecraft:gravel" : "minecraft:dirt";
            default -> y == top ? "minecraft:grass_block" : "minecraft:dirt";
        };
    }

    /** Palette and vanilla packed indices: bits = max(minBits, ceil(log2 n)), no value spanning two longs. */
    private static Map<String, Object> paletted(String[] values, int minBits, boolean blockStates) {
        Map<String, Integer> index = new LinkedHashMap<>();
        int[] ids = new int[values.length];
        for (int i = 0; i < values.length; i++) ids[i] = index.computeIfAbsent(values[i], k -> index.size());
        List<Object> palette = new ArrayList<>();
        for (String name : index.keySet()) {
            if (blockStates) {
                Map<String, Object> state = new LinkedHashMap<>();
                state.put("Name", name);
                palette.add(state);
            } else {
                palette.add(name);
            }
        }
        Map<String, Object> container = new LinkedHashMap<>();
        container.put("palette", palette);
        if (palette.size() > 1) {
            int bits = Math.max(minBits, 32 - Integer.numberOfLeadingZeros(palette.size() - 1));
            int perLong = 64 / bits;
            long[] data = new long[(values.length + perLong - 1) / perLong];
            for (int i = 0; i < values.length; i++) {
                data[i / perLong] |= (long) ids[i] << (i % perLong * bits);
            }
            container.put("data", data);
        }
        return container;
    }
}
