// Part of the stand-in for Paper 26.2 (not Paper): a chunk as vanilla 1.18+ chunk NBT (DataVersion, xPos/zPos,
// Status, sections with paletted block_states and biomes, structures) plus its ChunkBukkitValues.
package org.bukkit.craftbukkit.chunk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.bukkit.Material;

public final class ChunkSerializer {
    public static final int DATA_VERSION = 4671;
    private static final int AIR = BlockState.of(Material.AIR).id();

    private ChunkSerializer() {
    }

    /** A loaded or saved chunk with its persistent data (the ChunkBukkitValues compound, null when absent). */
    public record Stored(ProtoChunk chunk, Map<String, Object> bukkitValues) {
    }

    /**
     * Writes only position, status, sections, structure starts and ChunkBukkitValues, with
     * LastUpdate fixed at 0 and References empty; a vanilla chunk also stores heightmaps, block
     * entities, block and fluid ticks, light and the world's game time.
     */
    public static Map<String, Object> write(ChunkAccess chunk, Map<String, Object> bukkitValues) {
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("DataVersion", DATA_VERSION);
        root.put("xPos", chunk.getPos().x());
        root.put("yPos", chunk.getMinY() >> 4);
        root.put("zPos", chunk.getPos().z());
        root.put("Status", "minecraft:full");
        root.put("LastUpdate", 0L);
        List<Object> sections = new ArrayList<>();
        for (int s = 0; s < ChunkAccess.SECTIONS; s++) {
            Map<String, Object> section = new LinkedHashMap<>();
            section.put("Y", (byte) ((chunk.getMinY() >> 4) + s));
            section.put("block_states", blockStates(chunk.getSection(s)));
            section.put("biomes", biomes(chunk, s));
            sections.add(section);
        }
        root.put("sections", sections);
        Map<String, Object> starts = new LinkedHashMap<>();
        for (StructureStart start : chunk.getStructureStarts()) {
            BoundingBox box = start.boundingBox();
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", start.structure());
            entry.put("ChunkX", start.chunkX());
            entry.put("ChunkZ", start.chunkZ());
            entry.put("BB", new int[]{box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()});
            starts.put(start.structure(), entry);
        }
        Map<String, Object> structures = new LinkedHashMap<>();
        structures.put("starts", starts);
        structures.put("References", new LinkedHashMap<String, Object>());
        root.put("structures", structures);
        if (bukkitValues != null && !bukkitValues.isEmpty()) root.put("ChunkBukkitValues", bukkitValues);
        return root;
    }

    private static Map<String, Object> blockStates(char[] entries) {
        Map<String, Object> states = new LinkedHashMap<>();
        if (entries == null) {
            states.put("palette", List.of(stateTag(BlockState.byId(AIR))));
            return states;
        }
        int[] index = new int[BlockState.count() + 1];
        List<Object> palette = new ArrayList<>();
        int[] values = new int[4096];
        for (int i = 0; i < 4096; i++) {
            int entry = entries[i];
            if (index[entry] == 0) {
                palette.add(stateTag(BlockState.byId(entry == 0 ? AIR : entry - 1)));
                index[entry] = palette.size();
            }
            values[i] = index[entry] - 1;
        }
        states.put("palette", palette);
        if (palette.size() > 1) states.put("data", pack(values, Math.max(4, bits(palette.size()))));
        return states;
    }

    /**
     * Writes only the half property, unlike vanilla, whose palette entries list every property of
     * the block state, such as facing or waterlogged.
     */
    private static Map<String, Object> stateTag(BlockState state) {
        Map<String, Object> tag = new LinkedHashMap<>();
        tag.put("Name", state.name());
        if (state.half() != null) tag.put("Properties", new LinkedHashMap<>(Map.of("half", state.half())));
        return tag;
    }

    private static Map<String, Object> biomes(ChunkAccess chunk, int section) {
        Map<String, Integer> index = new LinkedHashMap<>();
        int[] values = new int[64];
        int qy0 = (chunk.getMinY() >> 2) + section * 4;
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    Holder<Biome> biome = chunk.getNoiseBiome(x, qy0 + y, z);
                    String name = biome == null ? "minecraft:plains" : biome.unwrapKey().map(k -> k.identifier().toString()).orElse("minecraft:plains");
                    values[(y * 4 + z) * 4 + x] = index.computeIfAbsent(name, k -> index.size());
                }
            }
        }
        Map<String, Object> biomes = new LinkedHashMap<>();
        biomes.put("palette", new ArrayList<Object>(index.keySet()));
        if (index.size() > 1) biomes.put("data", pack(values, bits(index.size())));
        return biomes;
    }

    private static int bits(int size) { return 32 - Integer.numberOfLeadingZeros(size - 1); }

    private static long[] pack(int[] values, int bits) {
        int perLong = 64 / bits;
        long[] data = new long[(values.length + perLong - 1) / perLong];
        long mask = (1L << bits) - 1;
        for (int i = 0; i < values.length; i++) data[i / perLong] |= (values[i] & mask) << (i % perLong * bits);
        return data;
    }

    private static int unpack(long[] data, int bits, int i) {
        int perLong = 64 / bits;
        return (int) (data[i / perLong] >>> (i % perLong * bits) & (1L << bits) - 1);
    }

    /** The chunk of a saved root, or null when it was not saved complete ("full"). */
    @SuppressWarnings("unchecked")
    public static Stored read(Map<String, Object> root) {
        if (root.containsKey("Level") && root.get("Level") instanceof Map<?, ?> level) root = (Map<String, Object>) level;
        Object status = root.get("Status");
        // A chunk saved at any status but full gives null here, while vanilla loads it as a proto
        // chunk at the status it was saved with.
        if (status != null && !status.equals("minecraft:full") && !status.equals("full")) return null;
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(((Number) root.get("xPos")).intValue(), ((Number) root.get("zPos")).intValue()));
        Holder<Biome> plains = biome("minecraft:plains");
        for (int s = 0; s < ChunkAccess.SECTIONS; s++) {
            for (int i = 0; i < 64; i++) chunk.setNoiseBiome(i & 3, (chunk.getMinY() >> 2) + s * 4 + (i >> 4), i >> 2 & 3, plains);
        }
        for (Object entry : (List<Object>) root.getOrDefault("sections", List.of())) {
            Map<String, Object> section = (Map<String, Object>) entry;
            int s = ((Number) section.get("Y")).intValue() - (chunk.getMinY() >> 4);
            if (s < 0 || s >= ChunkAccess.SECTIONS) continue;
            if (section.get("block_states") instanceof Map<?, ?> states) readStates(chunk, s, (Map<String, Object>) states);
            if (section.get("biomes") instanceof Map<?, ?> biomes) readBiomes(chunk, s, (Map<String, Object>) biomes);
        }
        if (root.get("structures") instanceof Map<?, ?> structures && structures.get("starts") instanceof Map<?, ?> starts) {
            for (Object value : starts.values()) {
                Map<String, Object> start = (Map<String, Object>) value;
                if (!(start.get("BB") instanceof int[] bb) || bb.length != 6) continue;
                chunk.getStructureStarts().add(new StructureStart((String) start.get("id"), ((Number) start.get("ChunkX")).intValue(),
                        ((Number) start.get("ChunkZ")).intValue(), new BoundingBox(bb[0], bb[1], bb[2], bb[3], bb[4], bb[5])));
            }
        }
        chunk.setStatus(ProtoChunk.Status.FULL);
        chunk.setUnsaved(false);
        return new Stored(chunk, root.get("ChunkBukkitValues") instanceof Map<?, ?> values ? (Map<String, Object>) values : null);
    }

    @SuppressWarnings("unchecked")
    private static void readStates(ProtoChunk chunk, int s, Map<String, Object> states) {
        List<Object> palette = (List<Object>) states.getOrDefault("palette", List.of());
        char[] ids = new char[palette.size()];
        for (int i = 0; i < ids.length; i++) {
            Map<String, Object> tag = (Map<String, Object>) palette.get(i);
            String half = tag.get("Properties") instanceof Map<?, ?> properties ? (String) properties.get("half") : null;
            BlockState state = BlockState.byName((String) tag.get("Name"), half);
            if (state == null) state = BlockState.of(Material.STONE);
            ids[i] = state.isAir() ? 0 : (char) (state.id() + 1);
        }
        if (ids.length == 0 || ids.length == 1 && ids[0] == 0) return;
        char[] entries = new char[4096];
        long[] data = states.get("data") instanceof long[] packed ? packed : null;
        int bits = Math.max(4, bits(ids.length));
        for (int i = 0; i < 4096; i++) entries[i] = data == null ? ids[0] : ids[Math.min(ids.length - 1, unpack(data, bits, i))];
        chunk.setSection(s, entries);
    }

    @SuppressWarnings("unchecked")
    private static void readBiomes(ProtoChunk chunk, int s, Map<String, Object> biomes) {
        List<Object> palette = (List<Object>) biomes.getOrDefault("palette", List.of());
        if (palette.isEmpty()) return;
        List<Holder<Biome>> holders = new ArrayList<>();
        for (Object name : palette) holders.add(biome((String) name));
        long[] data = biomes.get("data") instanceof long[] packed ? packed : null;
        int bits = bits(holders.size());
        int qy0 = (chunk.getMinY() >> 2) + s * 4;
        for (int i = 0; i < 64; i++) {
            Holder<Biome> biome = data == null || bits == 0 ? holders.get(0) : holders.get(Math.min(holders.size() - 1, unpack(data, bits, i)));
            chunk.setNoiseBiome(i & 3, qy0 + (i >> 4), i >> 2 & 3, biome);
        }
    }

    private static Holder<Biome> biome(String name) {
        return RegistryAccess.BUILTIN.get(ResourceKey.<Biome>create("worldgen/biome", Identifier.parse(name)))
                .map(h -> (Holder<Biome>) h)
                .orElseGet(() -> RegistryAccess.BUILTIN.get(ResourceKey.<Biome>create("worldgen/biome", Identifier.withDefaultNamespace("plains"))).orElseThrow());
    }
}
