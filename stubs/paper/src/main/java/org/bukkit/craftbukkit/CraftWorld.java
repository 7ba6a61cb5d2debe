// Part of the stand-in for Paper 26.2 (not Paper): a loaded world: level.dat (seed, uid, spawn, structures), the
// internal level with its generator, chunks loaded from region files or generated on one worker thread in Paper's
// order (structure starts, biomes, noise, surface, carvers, decoration + populators over the 3x3 neighbourhood),
// ChunkLoadEvent on the main thread, and saving back to region files.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import net.minecraft.core.QuartPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.block.Biome;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.craftbukkit.block.CraftBiome;
import org.bukkit.craftbukkit.block.CraftBlock;
import org.bukkit.craftbukkit.chunk.ChunkSerializer;
import org.bukkit.craftbukkit.chunk.NbtIo;
import org.bukkit.craftbukkit.chunk.RegionFile;
import org.bukkit.craftbukkit.generator.CustomChunkGenerator;
import org.bukkit.craftbukkit.generator.CustomWorldChunkManager;
import org.bukkit.craftbukkit.generator.structure.CraftStructure;
import org.bukkit.craftbukkit.persistence.CraftPersistentDataContainer;
import org.bukkit.entity.Player;
import org.bukkit.event.world.AsyncStructureSpawnEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.event.world.WorldInitEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.util.BoundingBox;

/**
 * Block and biome reads and writes all go through chunk lookup, which loads or generates the chunk
 * and blocks the caller until it is ready. Requests for the same chunk share one future in the
 * pending map, and neighbour chunks carved for decoration stay in the protos map until they are
 * loaded themselves. The async path hands the finished chunk to the main thread, where it is
 * registered once. When more than the loaded limit is held, chunks no player is near are unloaded,
 * least recently used first.
 */
public class CraftWorld implements World {
    private static final int MAX_LOADED = 2048;
    private static final int KEEP_LOADED = 1536;
    private final CraftServer server;
    private final String name;
    private final File folder;
    private final UUID uid;
    private final long seed;
    private final boolean generateStructures;
    private final org.bukkit.generator.ChunkGenerator generator;
    private final NamespacedKey key;
    private final RandomState randomState;
    private final ServerLevel handle;
    private final List<BlockPopulator> populators = new ArrayList<>();
    private final CraftPersistentDataContainer persistentData;
    private volatile Location spawn;

    private final Map<Long, CraftChunk> loaded = new ConcurrentHashMap<>();
    /** Chunks generated up to carvers (neighbours of generated chunks), or complete but not yet loaded. */
    private final Map<Long, ProtoChunk> protos = new ConcurrentHashMap<>();
    private final Map<Long, CompletableFuture<ChunkSerializer.Stored>> pending = new ConcurrentHashMap<>();
    private final Map<String, RegionFile> regions = new HashMap<>();
    private final ExecutorService worker;
    private volatile Thread workerThread;
    private volatile boolean unloaded;
    private final java.nio.channels.FileChannel session;

    public CraftWorld(CraftServer server, WorldCreator creator, File folder) {
        this.server = server;
        this.name = creator.name();
        this.folder = folder;
        this.generator = creator.generator();
        // The first (main) world is the overworld dimension; others are keyed by their lower-case name.
        this.key = server.getWorlds().isEmpty() ? NamespacedKey.minecraft("overworld")
                : NamespacedKey.minecraft(name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_"));
        Map<String, Object> data = readLevel();
        if (data != null) {
            Map<String, Object> settings = compound(data.get("WorldGenSettings"));
            seed = settings.get("seed") instanceof Long stored ? stored : data.get("RandomSeed") instanceof Long old ? old : creator.seed();
            generateStructures = !(settings.get("generate_features") instanceof Byte b) || b != 0;
            persistentData = CraftPersistentDataContainer.fromNbt(data.get("BukkitValues") instanceof Map<?, ?> values ? compound(values) : null);
        } else {
            seed = creator.seed();
            generateStructures = creator.generateStructures();
            persistentData = new CraftPersistentDataContainer();
        }
        uid = readUid();
        session = lockSession();
        worker = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "World gen - " + name);
            thread.setDaemon(true);
            workerThread = thread;
            return thread;
        });

        RegistryAccess registries = MinecraftServer.getServer().registryAccess();
        // The creator's environment and world type are never read; every world here gets overworld
        // noise settings. Paper builds nether, end, flat or amplified generation from those
        // settings.
        randomState = RandomState.create(registries, NoiseGeneratorSettings.OVERWORLD, seed);
        BiomeSource vanilla = new MultiNoiseBiomeSource(registries);
        BiomeProvider provider = generator == null ? null : generator.getDefaultBiomeProvider(this);
        BiomeSource source = provider == null ? vanilla : new CustomWorldChunkManager(this, provider, vanilla);
        ChunkGenerator internal = new NoiseBasedChunkGenerator(source, registries.getOrThrow(NoiseGeneratorSettings.OVERWORLD));
        if (generator != null) internal = new CustomChunkGenerator(this, internal, generator);
        handle = new ServerLevel(this, new ServerChunkCache(internal, randomState, seed));
        if (generator != null) populators.addAll(generator.getDefaultPopulators(this));

        if (data != null && data.get("SpawnX") instanceof Integer x && data.get("SpawnY") instanceof Integer y && data.get("SpawnZ") instanceof Integer z) {
            spawn = new Location(this, x + 0.5, y, z + 0.5);
        }
        server.addWorld(this);
        Bukkit.getPluginManager().callEvent(new WorldInitEvent(this));
        if (spawn == null) {
            Location fixed = generator == null ? null : generator.getFixedSpawnLocation(this, new Random(seed));
            if (fixed != null) {
                spawn = new Location(this, fixed.getX(), fixed.getY(), fixed.getZ());
            } else {
                spawn = safeSpawn(internal);
            }
        }
        writeLevel();
        Bukkit.getPluginManager().callEvent(new WorldLoadEvent(this));
    }

    /** The first dry column on a widening square around 0,0 (16-block steps), else the surface at 0,0. */
    private Location safeSpawn(ChunkGenerator internal) {
        for (int radius = 0; radius <= 256; radius += 16) {
            for (int x = -radius; x <= radius; x += 16) {
                for (int z = -radius; z <= radius; z += 16) {
                    if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
                    int floor = internal.getBaseHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, randomState);
                    if (floor >= internal.getSeaLevel() && floor == internal.getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, randomState)) {
                        return new Location(this, x + 0.5, floor, z + 0.5);
                    }
                }
            }
        }
        return new Location(this, 0.5, internal.getBaseHeight(0, 0, Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, randomState), 0.5);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> compound(Object value) {
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : new LinkedHashMap<>();
    }

    private Map<String, Object> readLevel() {
        Path level = folder.toPath().resolve("level.dat");
        if (!Files.isRegularFile(level)) return null;
        try (var in = Files.newInputStream(level)) {
            return compound(NbtIo.read(in, NbtIo.GZIP).get("Data"));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + level + ": " + e.getMessage(), e);
        }
    }

    private UUID readUid() {
        Path file = folder.toPath().resolve("uid.dat");
        try {
            if (Files.isRegularFile(file) && Files.size(file) == 16) {
                var in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(Files.readAllBytes(file)));
                return new UUID(in.readLong(), in.readLong());
            }
            UUID fresh = UUID.randomUUID();
            Files.createDirectories(folder.toPath());
            var bytes = new java.io.ByteArrayOutputStream();
            var out = new java.io.DataOutputStream(bytes);
            out.writeLong(fresh.getMostSignificantBits());
            out.writeLong(fresh.getLeastSignificantBits());
            Files.write(file, bytes.toByteArray());
            return fresh;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read or write " + file + ": " + e.getMessage(), e);
        }
    }

    /** As the host, holds session.lock in the world folder while the world is loaded. */
    private java.nio.channels.FileChannel lockSession() {
        try {
            var channel = java.nio.channels.FileChannel.open(folder.toPath().resolve("session.lock"),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE);
            if (channel.tryLock() == null) throw new IOException("locked by another process");
            return channel;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot lock session.lock of " + name + ": " + e.getMessage(), e);
        }
    }

    private synchronized void writeLevel() {
        Map<String, Object> settings = new LinkedHashMap<>();
        settings.put("seed", seed);
        settings.put("generate_features", (byte) (generateStructures ? 1 : 0));
        settings.put("bonus_chest", (byte) 0);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("DataVersion", ChunkSerializer.DATA_VERSION);
        data.put("version", 19133);
        data.put("LevelName", name);
        data.put("WorldGenSettings", settings);
        data.put("SpawnX", spawn.getBlockX());
        data.put("SpawnY", spawn.getBlockY());
        data.put("SpawnZ", spawn.getBlockZ());
        data.put("LastPlayed", System.currentTimeMillis());
        if (generator != null) data.put("BukkitGenerator", generator.getClass().getName());
        if (!persistentData.isEmpty()) data.put("BukkitValues", persistentData.toNbt());
        Map<String, Object> root = new LinkedHashMap<>();
        root.put("Data", data);
        try {
            Files.createDirectories(folder.toPath());
            Path target = folder.toPath().resolve("level.dat");
            Path temp = folder.toPath().resolve("level.dat_new");
            try (var out = Files.newOutputStream(temp)) {
                NbtIo.write(root, out, NbtIo.GZIP);
            }
            Files.move(temp, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write level.dat of " + name + ": " + e.getMessage(), e);
        }
    }

    // ---- internals

    public ServerLevel getHandle() { return handle; }

    private void runOnMain(Runnable task) {
        if (Bukkit.isPrimaryThread()) task.run();
        else server.runOnMain(task);
    }

    private boolean onWorker() { return Thread.currentThread() == workerThread; }

    private synchronized RegionFile region(int x, int z, boolean create) throws IOException {
        String file = RegionFile.fileName(x, z);
        RegionFile region = regions.get(file);
        if (region == null) {
            Path path = folder.toPath().resolve("region").resolve(file);
            if (!create && !Files.isRegularFile(path)) return null;
            region = new RegionFile(path);
            regions.put(file, region);
        }
        return region;
    }

    private ChunkSerializer.Stored readStored(int x, int z) {
        try {
            RegionFile region = region(x, z, false);
            if (region == null || !region.has(x, z)) return null;
            Map<String, Object> root = region.readNbt(x, z);
            return root == null ? null : ChunkSerializer.read(root);
        } catch (IOException | RuntimeException e) {
            Bukkit.getLogger().log(Level.WARNING, "Cannot read chunk " + x + "," + z + " of " + name + "; generating it anew", e);
            return null;
        }
    }

    /** Loads the chunk from its region file or (if generate) generates it; null when absent and not generated. */
    private CompletableFuture<ChunkSerializer.Stored> produce(int x, int z, boolean generate) {
        long chunkKey = ChunkPos.asLong(x, z);
        CompletableFuture<ChunkSerializer.Stored> known = pending.get(chunkKey);
        if (known != null) return known;
        if (unloaded) return CompletableFuture.failedFuture(new IllegalStateException("World " + name + " is unloaded"));
        CompletableFuture<ChunkSerializer.Stored> future = new CompletableFuture<>();
        known = pending.putIfAbsent(chunkKey, future);
        if (known != null) return known;
        Runnable task = () -> {
            if (unloaded) {
                future.completeExceptionally(new IllegalStateException("World " + name + " is unloaded"));
                return;
            }
            try {
                ProtoChunk ready = protos.get(chunkKey);
                ChunkSerializer.Stored stored = ready != null && ready.getStatus() == ProtoChunk.Status.FULL
                        ? new ChunkSerializer.Stored(ready, null) : readStored(x, z);
                if (stored == null && generate) stored = new ChunkSerializer.Stored(generate(x, z), null);
                future.complete(stored);
            } catch (Throwable failure) {
                future.completeExceptionally(failure);
            }
        };
        future.whenComplete((result, error) -> { if (result == null || error != null) pending.remove(chunkKey, future); });
        if (onWorker()) task.run();
        else worker.execute(task);
        return future;
    }

    private ProtoChunk carved(int x, int z) {
        long chunkKey = ChunkPos.asLong(x, z);
        CraftChunk loadedChunk = loaded.get(chunkKey);
        if (loadedChunk != null) return loadedChunk.getHandle();
        ProtoChunk proto = protos.get(chunkKey);
        if (proto != null) return proto;
        ChunkSerializer.Stored stored = readStored(x, z);
        if (stored != null) return stored.chunk();
        proto = new ProtoChunk(new ChunkPos(x, z));
        ChunkGenerator internal = handle.getChunkSource().getGenerator();
        if (generateStructures) internal.createStructures(handle.getChunkSource().getGeneratorState(), proto, this::structureAllowed);
        internal.createBiomes(randomState, proto);
        internal.fillFromNoise(randomState, proto);
        internal.buildSurface(randomState, proto);
        internal.applyCarvers(randomState, proto);
        proto.setStatus(ProtoChunk.Status.CARVERS);
        protos.put(chunkKey, proto);
        return proto;
    }

    private boolean structureAllowed(StructureStart start) {
        var box = start.boundingBox();
        AsyncStructureSpawnEvent event = new AsyncStructureSpawnEvent(this, CraftStructure.of(start.structure()),
                new BoundingBox(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ()), start.chunkX(), start.chunkZ());
        Bukkit.getPluginManager().callEvent(event);
        return !event.isCancelled();
    }

    private ProtoChunk generate(int x, int z) {
        ChunkAccess[] area = new ChunkAccess[9];
        for (int dz = -1; dz <= 1; dz++) {
            for (int dx = -1; dx <= 1; dx++) area[(dz + 1) * 3 + dx + 1] = carved(x + dx, z + dz);
        }
        ProtoChunk center = (ProtoChunk) area[4];
        handle.getChunkSource().getGenerator().applyBiomeDecoration(new WorldGenRegion(area, center.getPos(), seed), center);
        center.setStatus(ProtoChunk.Status.FULL);
        center.releaseNoiseChunk();
        return center;
    }

    /** Main thread: the stored/generated chunk becomes a loaded CraftChunk (ChunkLoadEvent fires once). */
    private CraftChunk promote(int x, int z, ChunkSerializer.Stored stored, boolean fresh) {
        long chunkKey = ChunkPos.asLong(x, z);
        CraftChunk chunk = loaded.get(chunkKey);
        if (chunk != null) return chunk;
        pending.remove(chunkKey);
        chunk = new CraftChunk(this, stored.chunk(), CraftPersistentDataContainer.fromNbt(stored.bukkitValues()));
        loaded.put(chunkKey, chunk);
        protos.remove(chunkKey);
        Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(chunk, fresh));
        if (loaded.size() > MAX_LOADED) unloadUnused();
        return chunk;
    }

    private CraftChunk chunk(int x, int z, boolean generate) {
        CraftChunk chunk = loaded.get(ChunkPos.asLong(x, z));
        if (chunk != null) {
            chunk.lastAccess = System.nanoTime();
            return chunk;
        }
        ChunkSerializer.Stored stored = produce(x, z, generate).join();
        if (stored == null) return null;
        return promote(x, z, stored, stored.chunk().isUnsaved());
    }

    /** Unloads (saving) the least recently used chunks that no player is near. */
    private void unloadUnused() {
        int view = getViewDistance();
        List<Player> players = getPlayers();
        List<CraftChunk> candidates = new ArrayList<>();
        for (CraftChunk chunk : loaded.values()) {
            boolean near = false;
            for (Player player : players) {
                Location at = player.getLocation();
                near |= Math.abs((at.getBlockX() >> 4) - chunk.getX()) <= view && Math.abs((at.getBlockZ() >> 4) - chunk.getZ()) <= view;
            }
            if (!near) candidates.add(chunk);
        }
        candidates.sort(Comparator.comparingLong(c -> c.lastAccess));
        for (int i = 0; i < candidates.size() && loaded.size() > KEEP_LOADED; i++) unloadChunk(candidates.get(i), true);
    }

    private void unloadChunk(CraftChunk chunk, boolean save) {
        ChunkUnloadEvent event = new ChunkUnloadEvent(chunk, save);
        Bukkit.getPluginManager().callEvent(event);
        if (event.isSaveChunk()) saveChunk(chunk);
        loaded.remove(ChunkPos.asLong(chunk.getX(), chunk.getZ()));
    }

    private void saveChunk(CraftChunk chunk) {
        if (!chunk.getHandle().isUnsaved() && !chunk.persistentData().isDirty()) return;
        try {
            region(chunk.getX(), chunk.getZ(), true).writeNbt(chunk.getX(), chunk.getZ(),
                    ChunkSerializer.write(chunk.getHandle(), chunk.persistentData().toNbt()));
            chunk.getHandle().setUnsaved(false);
        } catch (IOException e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot save chunk " + chunk.getX() + "," + chunk.getZ() + " of " + name, e);
        }
    }

    /** "top WORLD X Z: y=Y MATERIAL biome=KEY" for the highest non-air block of the column. */
    public String top(int x, int z) {
        int y = getHighestBlockYAt(x, z, HeightMap.WORLD_SURFACE);
        Material material = getType(x, y, z);
        return "top " + name + " " + x + " " + z + ": y=" + y + " " + material + " biome=" + getBiome(x, y, z).getKey();
    }

    @Override
    public void save() {
        for (CraftChunk chunk : loaded.values()) saveChunk(chunk);
        writeLevel();
    }

    /** Saves (if asked) and releases the world: chunks, region files and the generation thread. */
    public void unload(boolean save) {
        unloaded = true;
        worker.shutdown();
        try {
            worker.awaitTermination(30, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (save) save();
        loaded.clear();
        protos.clear();
        synchronized (this) {
            for (RegionFile region : regions.values()) {
                try {
                    region.close();
                } catch (IOException ignored) {
                    // Closing what is left; the data was saved above when asked.
                }
            }
            regions.clear();
        }
        try {
            session.close();  // releases the lock
        } catch (IOException ignored) {
            // The lock goes with the process anyway.
        }
    }

    // ---- World

    @Override public String getName() { return name; }
    @Override public UUID getUID() { return uid; }
    /**
     * Always NORMAL in this stub, whatever the creator asked for, while Paper reports the world's
     * actual dimension.
     */
    @Override public Environment getEnvironment() { return Environment.NORMAL; }
    @Override public long getSeed() { return seed; }
    @Override public int getMinHeight() { return ChunkAccess.MIN_Y; }
    @Override public int getMaxHeight() { return ChunkAccess.MIN_Y + ChunkAccess.HEIGHT; }
    @Override public NamespacedKey getKey() { return key; }
    @Override public org.bukkit.generator.ChunkGenerator getGenerator() { return generator; }
    @Override public List<BlockPopulator> getPopulators() { return populators; }
    @Override public File getWorldFolder() { return folder; }
    /**
     * A fixed 10 here, unlike Paper, which returns the view distance configured for the world. The
     * unload check in unloadUnused uses this value as its radius.
     */
    @Override public int getViewDistance() { return 10; }
    @Override public int getSeaLevel() { return handle.getChunkSource().getGenerator().getSeaLevel(); }
    @Override public PersistentDataContainer getPersistentDataContainer() { return persistentData; }

    @Override
    public List<Player> getPlayers() {
        List<Player> players = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) if (player.getWorld() == this) players.add(player);
        return players;
    }

    @Override public Location getSpawnLocation() { return spawn.clone(); }

    @Override public Chunk getChunkAt(int x, int z) { return chunk(x, z, true); }
    @Override public Chunk[] getLoadedChunks() { return loaded.values().toArray(new Chunk[0]); }
    @Override public boolean isChunkLoaded(int x, int z) { return loaded.containsKey(ChunkPos.asLong(x, z)); }

    @Override public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen) { return getChunkAtAsync(x, z, gen, false); }

    @Override
    public CompletableFuture<Chunk> getChunkAtAsync(int x, int z, boolean gen, boolean urgent) {
        CraftChunk chunk = loaded.get(ChunkPos.asLong(x, z));
        if (chunk != null && Bukkit.isPrimaryThread()) return CompletableFuture.completedFuture(chunk);
        CompletableFuture<Chunk> result = new CompletableFuture<>();
        if (chunk != null) {
            runOnMain(() -> result.complete(chunk));
            return result;
        }
        produce(x, z, gen).whenComplete((stored, failure) -> runOnMain(() -> {
            if (failure != null) result.completeExceptionally(failure);
            else if (stored == null) result.complete(loaded.get(ChunkPos.asLong(x, z)));
            else result.complete(promote(x, z, stored, stored.chunk().isUnsaved()));
        }));
        return result;
    }

    private ChunkAccess blocks(int x, int z) { return chunk(x >> 4, z >> 4, true).getHandle(); }

    @Override public Block getBlockAt(int x, int y, int z) { return new CraftBlock(this, x, y, z); }

    @Override
    public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }

    @Override public Material getType(int x, int y, int z) { return blocks(x, z).getBlockState(x & 15, y, z & 15).material(); }
    @Override public void setType(int x, int y, int z, Material material) { blocks(x, z).setBlockState(x & 15, y, z & 15, BlockState.of(material)); }
    @Override public void setBlockData(int x, int y, int z, BlockData data) { blocks(x, z).setBlockState(x & 15, y, z & 15, BlockState.of(data)); }

    @Override
    public Biome getBiome(int x, int y, int z) {
        return CraftBiome.minecraftHolderToBukkit(blocks(x, z).getNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(y), QuartPos.fromBlock(z)));
    }

    @Override public int getHighestBlockYAt(int x, int z) { return getHighestBlockYAt(x, z, HeightMap.MOTION_BLOCKING); }

    @Override
    public int getHighestBlockYAt(int x, int z, HeightMap heightMap) {
        return blocks(x, z).getHeight(Heightmap.Types.valueOf(heightMap.name()), x & 15, z & 15) - 1;
    }

    @Override public String toString() { return "CraftWorld{name=" + name + "}"; }
}
