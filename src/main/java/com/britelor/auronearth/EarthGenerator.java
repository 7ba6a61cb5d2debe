/*
 * Builds terrain for a Bukkit world from geographic columns sampled through Terrain, along with
 * matching biomes and a spawn point. generateNoise writes each column's bedrock, deepslate, stone,
 * soil, top block, water and simple plants. generateSurface and generateCaves then repair or
 * finish the chunk after any vanilla passes that the should* overrides have enabled. The anonymous
 * BiomeProvider picks surface and cave biomes from the same columns. The cave mode, polish, river
 * protection and structure settings are set through the with* methods, and together with Terrain's
 * optional subsystems they decide which branch each pass takes for the chunks generated after
 * them. Spawn is found by searching outward from a configured latitude and longitude.
 */
package com.britelor.auronearth;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.LongAdder;

import org.bukkit.HeightMap;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.generator.BiomeProvider;
import org.bukkit.generator.BlockPopulator;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.generator.WorldInfo;

public final class EarthGenerator extends ChunkGenerator {
    /**
     * Each generating thread gets its own OreField. begin resets it for one chunk, and the same
     * object is then rolled for every block of that chunk, so one shared instance would mix the
     * states of chunks generated at the same time.
     */
    private final ThreadLocal<OreField> oreFields = ThreadLocal.withInitial(OreField::new);

    public VillagePlacement villagePlacement = null;

    /**
     * Fluent setter that returns this, so settings can be chained after construction.
     */
    public EarthGenerator withVillagePlacement(
            VillagePlacement value) {
        villagePlacement = value;
        return this;
    }

    public RiverProtection riverProtection = null;

    /**
     * A null value leaves river restoration out of generateCaves, and the river populator is then
     * added only for universal terrain.
     */
    public EarthGenerator withRiverProtection(
            RiverProtection value) {
        riverProtection = value;
        return this;
    }

    /**
     * Populators are chosen from the settings current at the time of the call. Forest density
     * needs production version 2, the alpine pass needs no global biome layer, river channels need
     * universal terrain or enabled protection, and lake plants need lakes without a native
     * surface. The returned list is unmodifiable.
     */
    @Override
    public List<BlockPopulator> getDefaultPopulators(World world) {
        List<BlockPopulator> populators = new ArrayList<>();
        if (terrain.productionVersion >= 2) {
            populators.add(new ForestDensityPopulator(terrain));
        }
        if (terrain.globalBiomes == null
                && terrain.landscape instanceof AlpineTerrain) {
            populators.add(new AlpineSurfacePopulator(terrain));
        }
        if (terrain.universal
                || (riverProtection != null && riverProtection.enabled())) {
            populators.add(new RiverChannelPopulator(
                    terrain, riverProtection, modernCaves));
        }
        if (terrain.lakes != null && !nativeSurface()) {
            populators.add(new LakePlants(terrain));
        }
        return List.copyOf(populators);
    }

    /**
     * A non-null polish selects regional ocean floors and biomes when its oceans mode is regional,
     * and supplies the deep-ocean depth threshold. With vanilla caves it also moves ore placement
     * into generateCaves (see deferOres).
     */
    public WorldPolish polish = null;

    public EarthGenerator withPolish(
            WorldPolish value) {
        polish = value;
        return this;
    }

    public final LongAdder structureRejections = new LongAdder();
    private boolean modernCaves = false;

    /**
     * Policy 8 and up hands the surface to vanilla. generateNoise then leaves the top block as
     * stone and places no ores, shouldGenerateSurface turns on, and the lake plant populator is
     * dropped.
     */
    private boolean nativeSurface() {
        return terrain.globalBiomes != null
                && terrain.globalBiomes.policy >= 8;
    }

    /**
     * Ores move from generateNoise to generateCaves when vanilla carvers will run and either
     * modern caves or polish is active, so they go only into stone that survived carving. Example:
     * ores on, mode vanilla and polish set gives true; mode custom gives false because
     * vanillaCaves is off.
     */
    private boolean deferOres() {
        return ores && vanillaCaves && (modernCaves || polish != null);
    }

    private boolean structures = false;

    public EarthGenerator withStructures(
            boolean value) {
        structures = value;
        return this;
    }

    public boolean structuresEnabled() {
        return structures;
    }

    public final Terrain terrain;
    /**
     * Custom noise caves, carved in generateNoise; withCaveMode replaces the constructor value.
     */
    private boolean caves;
    /**
     * True for both the vanilla and the modern mode; this is what shouldGenerateCaves reports.
     */
    private boolean vanillaCaves = false;
    private final boolean ores;
    /**
     * Scales the per-column chances in generateNoise: grass below 0.22 times this value, a small
     * oak below 0.003 times it.
     */
    private final double vegetation;

    /**
     * Validation runs before any field changes. custom sets only caves, vanilla sets only
     * vanillaCaves, and modern sets both modernCaves and vanillaCaves. Any other value that passes
     * validation clears all three flags.
     */
    public EarthGenerator withCaveMode(String value) {
        CavePolicy.validate(value);
        caves = value.equals("custom");
        modernCaves = value.equals("modern");
        vanillaCaves = value.equals("vanilla") || modernCaves;
        return this;
    }

    /**
     * Flags are checked from the most specific down, so modern wins over vanilla, since modern
     * mode also sets vanillaCaves.
     */
    public String caveMode() {
        return modernCaves ? "modern"
                : vanillaCaves ? "vanilla"
                : caves ? "custom" : "off";
    }

    /**
     * Running totals of chunks built by generateNoise and the nanoseconds spent in it. LongAdder
     * lets concurrent generation threads add to them without locking.
     */
    public final LongAdder chunks = new LongAdder();
    public final LongAdder nanos = new LongAdder();

    /**
     * Spawn target in degrees, converted to block coordinates by findSpawn.
     */
    private final double spawnLat;
    private final double spawnLon;
    /**
     * Holds x, y and z of a computed spawn. A fresh array is assigned each time and the field is
     * volatile, so a reader sees either null or a complete triple.
     */
    private volatile int[] preparedSpawn;

    public EarthGenerator(
            Terrain terrain,
            boolean caves,
            boolean ores,
            double vegetation
    ) {
        // Delegates with a default spawn latitude and longitude.
        this(terrain, caves, ores, vegetation, 30.0444, 31.2357);
    }

    public EarthGenerator(
            Terrain terrain,
            boolean caves,
            boolean ores,
            double vegetation,
            double spawnLatitude,
            double spawnLongitude
    ) {
        this.terrain = terrain;
        this.caves = caves;
        this.ores = ores;
        this.vegetation = vegetation;
        spawnLat = spawnLatitude;
        spawnLon = spawnLongitude;
    }

    /**
     * Fills one chunk column by column, and the order of steps inside a column matters. Vanilla
     * cave and mountain blocks are saved before the column is overwritten. Then bedrock,
     * deepslate, stone, soil, top and water are written, and only afterwards are the saved blocks
     * put back, followed by custom caves or ores and decoration. The counters are updated at the
     * end, so a thrown exception leaves them unchanged.
     */
    @Override
    public void generateNoise(
            WorldInfo world,
            Random random,
            int chunkX,
            int chunkZ,
            ChunkData data
    ) {
        // From production version 2 on, the method refuses to build a chunk without the vegetation
        // adapter instead of generating terrain that lacks it.
        if (terrain.productionVersion >= 2 && !terrain.vegetationInstalled) {
            throw new IllegalStateException(
                    "Required vegetation adapter not installed; "
                            + "refusing RC2 terrain generation");
        }
        // Seeds are rebound here, as in getBaseHeight and getBiome, so sampling uses this world's
        // seed whichever entry point runs first.
        terrain.bindNativeSeed(world.getSeed());
        if (terrain.ecology500 != null) {
            terrain.ecology500.bindSeed(world.getSeed());
        }
        long started = System.nanoTime();
        int minHeight = data.getMinHeight();
        // Same test as shouldGenerateDecorations. When it holds, vanilla decoration runs for this
        // chunk and the simple grass and oak placement below is skipped.
        boolean hasTrees = terrain.data.tiled()
                || terrain.containsKindInChunk(5, chunkX, chunkZ);
        // Lowest clamped ground among covered columns. It stays MAX_VALUE when no column is
        // covered, which skips the height preparation after the loop.
        int fullLand = Integer.MAX_VALUE;
        // Begun only when ores go in during this pass. It is null with a native surface, or when
        // deferOres moves ores to generateCaves.
        OreField oreField = ores && !nativeSurface() && !deferOres()
                ? oreFields.get().begin(
                chunkX, chunkZ, minHeight,
                data.getMaxHeight(), world.getSeed())
                : null;

        for (int x = 0; x < 16; ++x) {
            for (int z = 0; z < 16; ++z) {
                int worldX = chunkX * 16 + x;
                int worldZ = chunkZ * 16 + z;
                Terrain.Column column =
                        terrain.sample(worldX, worldZ);
                byte[] protectedCave = null;
                // In modern mode with native mountains, a dry covered column more than 25 blocks
                // above sea has its vanilla mountain blocks packed into a long, to be laid back
                // over the mapped terrain later. A value of 0 means nothing was captured.
                long protectedMountain = modernCaves
                        && terrain.nativeMountains()
                        && column.covered()
                        && column.water() < column.ground()
                        && column.ground() > terrain.sea + 25
                        ? NativeMountainColumn.capture(data, x, z)
                        : 0L;
                // In modern mode, shouldGenerateNoise is true, so vanilla noise has already filled
                // this chunk. Its blocks must be saved or cleared before the mapped column is
                // written.
                if (modernCaves) {
                    if (column.covered()) {
                        int wildTop = Math.min(
                                data.getMaxHeight() - 10,
                                column.ground());
                        VanillaCaveColumn.Snapshot wild = terrain.universal
                                ? VanillaCaveColumn.universal(
                                data, x, z, wildTop,
                                column.water(), terrain.sea,
                                Terrain.wet(column))
                                : VanillaCaveColumn.snapshot(
                                data, x, z, wildTop);
                        // The mask records the vanilla cave shape below wildTop and is reapplied
                        // after the mapped column and water are written.
                        protectedCave = wild.mask();
                        // Vanilla blocks above both the mapped ground and the water line are
                        // cleared. setRegion's upper bound is exclusive, hence the +1. Example:
                        // wildTop 70, water 62 and occupiedTop 95 clear y 71 through 95.
                        int sourceTop = Math.max(wildTop,
                                column.water());
                        if (wild.occupiedTop() > sourceTop) {
                            data.setRegion(x,
                                    sourceTop + 1, z,
                                    x + 1,
                                    wild.occupiedTop() + 1, z + 1,
                                    Material.AIR);
                        }
                    } else {
                        // Columns outside the mapped area lose every vanilla block before they
                        // receive their single bedrock block.
                        data.setRegion(x, minHeight, z,
                                x + 1, data.getMaxHeight(), z + 1,
                                Material.AIR);
                    }
                }
                // An uncovered column ends here with one bedrock block at the minimum height.
                if (!column.covered()) {
                    data.setBlock(x, minHeight, z,
                            Material.BEDROCK);
                    continue;
                }
                // Ground is held at least 10 below the build limit, so the grass at ground+1 and a
                // tree reaching ground+5 stay inside the chunk.
                int ground = Math.min(
                        data.getMaxHeight() - 10, column.ground());
                fullLand = Math.min(fullLand, ground);
                // Each step below may replace the choice before it, so later rules win; lakes, for
                // example, override everything above them. With a native surface the top stays
                // STONE for vanilla to paint.
                Material top = Material.STONE;
                if (!nativeSurface()) {
                    top = surfaceMaterial(
                        column.kind(), ground, terrain.sea);
                    if (terrain.data.tiled()) {
                        top = globalSurface(
                                column, ground, terrain.sea);
                    }
                    if (terrain.landscape != null
                            && !(terrain.landscape instanceof AlpineTerrain)
                            && terrain.landscape.exposedRock(
                            column, worldX, worldZ)) {
                        top = Material.STONE;
                    }
                    // Kind 11 with corrections gets coarse dirt patches where noise sampled at
                    // 1/18 scale falls below -0.25.
                    if (column.kind() == 11
                            && terrain.corrections != null
                            && Terrain.noise(worldX / 18.0,
                            0.0, worldZ / 18.0, 7181L) < -0.25) {
                        top = Material.COARSE_DIRT;
                    }
                    // With regional oceans, kind 0 columns inside the area where EuropeBiomes is
                    // active take sand when their ocean label is lukewarm and gravel otherwise.
                    // Other marine columns take the OceanBiomes floor.
                    if (polish != null
                            && polish.oceans().equals("regional")
                            && OceanBiomes.marine(column.kind(),
                            terrain.projection.lat(worldZ),
                            terrain.projection.lon(worldX))) {
                        top = EuropeBiomes.activeAt(terrain,
                                terrain.projection.lat(worldZ),
                                terrain.projection.lon(worldX))
                                && column.kind() == 0
                                ? (EuropeBiomes.ocean(column,
                                terrain.projection.lat(worldZ),
                                terrain.projection.lon(worldX),
                                polish).equals("LUKEWARM_OCEAN")
                                ? Material.SAND
                                : Material.GRAVEL)
                                : OceanBiomes.floor(column,
                                terrain.projection.lat(worldZ),
                                terrain.projection.lon(worldX),
                                polish);
                    }
                    // Slope-based rock and gravel apply only without a landscape, outside the
                    // green delta, with surface options enabled, and to kinds other than 0, 2, 3,
                    // 6 and 8.
                    if (terrain.landscape == null
                            && !terrain.isGreenDelta(worldX, worldZ)
                            && terrain.options != null
                            && terrain.options.enabled()
                            && terrain.options.surfaces()
                            && column.kind() != 0
                            && column.kind() != 2
                            && column.kind() != 3
                            && column.kind() != 6
                            && column.kind() != 8) {
                        double slope = terrain.slope(
                                terrain.projection.lat(worldZ),
                                terrain.projection.lon(worldX));
                        long value = Terrain.hash(
                                worldX, 0, worldZ, 19L);
                        // top 53 bits of the hash as a value in [0, 1)
                        double noise = (value >>> 11)
                                * 1.1102230246251565E-16;
                        // Bands are checked steepest first, and adaptive terrain converts fewer
                        // columns. Example: slope 0.5 and noise 0.3 miss the stone band and become
                        // GRAVEL in normal mode (0.3 < 0.40). In adaptive mode they stay
                        // unchanged, because the gravel cut is 0.15 and the last band's cut is
                        // 0.20.
                        if (slope > 0.70
                                && noise < (terrain.adaptive()
                                ? 0.35 : 0.65)) {
                            top = Material.STONE;
                        } else if (slope > 0.35
                                && noise < (terrain.adaptive()
                                ? 0.15 : 0.40)) {
                            top = Material.GRAVEL;
                        } else if (slope > 0.16
                                && noise < (terrain.adaptive()
                                ? 0.20 : 0.40)) {
                            // On gentle slopes, kind 1 takes sand and every other allowed kind
                            // takes coarse dirt.
                            top = column.kind() == 1
                                    ? Material.SAND
                                    : Material.COARSE_DIRT;
                        }
                    }
                    // A non-null alpine surface overrides everything chosen so far.
                    if (terrain.landscape
                            instanceof AlpineTerrain alpine) {
                        Material mountain = alpine.surface(
                                column, worldX, worldZ);
                        if (mountain != null) {
                            top = mountain;
                        }
                    }
                    if (terrain.ecology500 != null) {
                        if (terrain.ecology500.full != null) {
                            Biome label = terrain.ecology500
                                    .biome(terrain, column,
                                            worldX, worldZ);
                            top = terrain.ecology500.full
                                    .surface(label, top);
                        }
                    }
                    if (terrain.globalBiomes != null) {
                        top = terrain.globalBiomes.surface(
                                terrain, column,
                                worldX, worldZ, top);
                    }
                    // Lake columns take a bed material chosen from position and water depth (water
                    // level minus ground).
                    if (terrain.lakes != null
                            && terrain.lakes.at(
                            column, worldX, worldZ)) {
                        top = FreshwaterLakes.material(
                                worldX, worldZ,
                                column.water() - ground);
                    }
                }
                // Two bedrock blocks go at the bottom, since setRegion excludes minHeight+2.
                // Example with minHeight -64 and ground 70: bedrock -64 and -63, deepslate -62 to
                // -1, stone 0 to 66, subsurface 67 to 69 and the top at 70.
                data.setRegion(x, minHeight, z,
                        x + 1, minHeight + 2, z + 1, Material.BEDROCK);
                // Deepslate stops at y 0, or below ground-3 when that is lower. Example ground
                // -10: deepStone is -13, so deepslate ends at -14, stone is skipped and soil runs
                // from -13 to -10.
                int deepStone = Math.min(0, ground - 3);
                data.setRegion(x, minHeight + 2, z,
                        x + 1, Math.max(minHeight + 2, deepStone), z + 1,
                        Material.DEEPSLATE);
                if (ground - 3 > 0) {
                    data.setRegion(x, 0, z, x + 1,
                            ground - 3, z + 1, Material.STONE);
                }
                // Snow tops on landscape terrain sit on stone instead of the snow that
                // subsurfaceMaterial would return.
                Material subsurface = terrain.landscape != null
                        && top == Material.SNOW_BLOCK
                        ? Material.STONE
                        : subsurfaceMaterial(top);
                if (terrain.ecology500 != null) {
                    if (terrain.ecology500.full != null) {
                        subsurface = FullBiomes500.subsurface(
                                subsurface, top);
                    }
                }
                // Soil starts no lower than minHeight+2, so on very low ground it never overwrites
                // bedrock.
                int leastSoil = Math.max(minHeight + 2, ground - 3);
                for (int y = leastSoil; y <= ground; ++y) {
                    data.setBlock(x, y, z,
                            y == ground ? top : subsurface);
                }
                if (!nativeSurface()
                        && terrain.globalBiomes != null
                        && terrain.globalBiomes.policy >= 6) {
                    terrain.globalBiomes.finishBadlands(
                            terrain, column, worldX, worldZ,
                            x, z, ground, data);
                }
                // Water fills from just above ground up to the water level, inclusive.
                if (column.water() > ground) {
                    data.setRegion(x, ground + 1, z,
                            x + 1, column.water() + 1, z + 1,
                            Material.WATER);
                }
                // Restoring after all fills puts the saved vanilla cave shape back into the column
                // just written.
                if (protectedCave != null) {
                    VanillaCaveColumn.restore(
                            data, x, z, protectedCave);
                }
                if (protectedMountain != 0L) {
                    NativeMountainColumn.restore(
                            data, x, z, ground, protectedMountain);
                }
                // Custom caves and in-pass ores share one loop from minHeight+3 up to ground-6. It
                // leaves the bedrock, the first deepslate layer and the top six blocks alone, and
                // a carved block never also gets ore.
                if (caves || (ores && !nativeSurface()
                        && !deferOres())) {
                    for (int y = minHeight + 3;
                         y < ground - 5; ++y) {
                        if (caves
                                && Terrain.cave(
                                worldX, y, worldZ,
                                world.getSeed())) {
                            data.setBlock(x, y, z, Material.AIR);
                        } else if (ores && !nativeSurface()) {
                            Material material = ore(
                                    worldX, y, worldZ, oreField);
                            if (material != null) {
                                data.setBlock(x, y, z, material);
                            }
                        }
                    }
                }
                // Decoration uses a hash of position and world seed, so the same seed always
                // places the same grass and trees.
                long decoration = Terrain.hash(
                        worldX, 0, worldZ, world.getSeed());
                double test = (decoration >>> 11)
                        * 1.1102230246251565E-16;
                // Grass needs kind 4, dry ground and a test value below 0.22 times vegetation. For
                // example, vegetation 0.5 gives a cut of 0.11, roughly one column in nine.
                if (column.kind() == 4 && !hasTrees
                        && column.water() < ground
                        && test < vegetation * 0.22) {
                    data.setBlock(x, ground + 1, z,
                            Material.SHORT_GRASS);
                }
                // A tree also needs a test value below 0.003 times vegetation and a position at
                // least 2 blocks from every chunk edge, so the 5 by 5 canopy fits inside this
                // chunk's data.
                if (column.kind() == 4 && !hasTrees
                        && test < vegetation * 0.003
                        && x >= 2 && x <= 13
                        && z >= 2 && z <= 13) {
                    // There is room only if all 25 nearby columns are kind 4 and within one block
                    // of this ground height.
                    boolean room = true;
                    for (int dx = -2; dx <= 2; ++dx) {
                        for (int dz = -2; dz <= 2; ++dz) {
                            Terrain.Column nearby =
                                    terrain.sample(worldX + dx,
                                            worldZ + dz);
                            if (nearby.kind() != 4
                                    || Math.abs(nearby.ground()
                                    - ground) > 1) {
                                room = false;
                            }
                        }
                    }
                    if (room) {
                        for (int dx = -2; dx <= 2; ++dx) {
                            for (int dz = -2; dz <= 2; ++dz) {
                                for (int dy = 3; dy <= 5; ++dy) {
                                    // The condition |dx|+|dz| < 4 drops the four corners, giving
                                    // 21 leaves per layer on the three layers from ground+3 to
                                    // ground+5.
                                    if (Math.abs(dx) + Math.abs(dz)
                                            < 4) {
                                        data.setBlock(x + dx,
                                                ground + dy,
                                                z + dz,
                                                Material.OAK_LEAVES);
                                    }
                                }
                            }
                        }
                        // The trunk is written after the leaves, so logs replace the leaves at
                        // ground+3 and ground+4, and the log at ground+1 replaces any grass just
                        // placed there.
                        for (int y = 1; y <= 4; ++y) {
                            data.setBlock(x, ground + y, z,
                                    Material.OAK_LOG);
                        }
                    }
                }
            }
        }
        if (terrain.globalBiomes != null
                && terrain.globalBiomes.policy >= 9
                && fullLand != Integer.MAX_VALUE) {
            EarthSurfaceHeight.prepare(data, chunkX, chunkZ, fullLand);
        }
        chunks.increment();
        nanos.add(System.nanoTime() - started);
    }

    /**
     * Finishes the surface height work prepared at the end of generateNoise, on chunks whose two
     * checked corners are mapped. At policy 9 and up shouldGenerateSurface is also true for those
     * chunks, so vanilla surface rules have already run.
     */
    @Override
    public void generateSurface(
            WorldInfo world,
            Random random,
            int chunkX,
            int chunkZ,
            ChunkData data
    ) {
        if (terrain.globalBiomes != null
                && terrain.globalBiomes.policy >= 9 && coveredChunk(chunkX, chunkZ)) {
            EarthSurfaceHeight.finish(data, chunkX, chunkZ);
        }
    }

    /**
     * Runs after vanilla carvers whenever shouldGenerateCaves is true. Hydrology or the river seal
     * run first, then river protection, then mapped water. Deferred ores come last, so they only
     * fill stone that is still standing.
     */
    @Override
    public void generateCaves(
            WorldInfo world,
            Random random,
            int chunkX,
            int chunkZ,
            ChunkData data
    ) {
        if (terrain.universal && modernCaves) {
            CaveHydrology.afterCarvers(
                    terrain, chunkX, chunkZ, data);
        }
        if (!terrain.universal && modernCaves) {
            // The seal works in world coordinates; these adapters subtract the chunk origin to
            // reach chunk-local ChunkData positions.
            RiverCaveSeal.restore(
                    terrain, riverProtection, chunkX, chunkZ,
                    data.getMinHeight(), data.getMaxHeight(),
                    (x, y, z) -> data.getType(
                            x - chunkX * 16, y, z - chunkZ * 16),
                    (x, y, z, material) -> data.setBlock(
                            x - chunkX * 16, y, z - chunkZ * 16,
                            material));
        }
        if (!terrain.universal && riverProtection != null) {
            riverProtection.restore(
                    terrain, chunkX, chunkZ,
                    data.getMinHeight(), data.getMaxHeight(),
                    (x, y, z, material) -> data.setBlock(
                            x - chunkX * 16, y, z - chunkZ * 16,
                            material));
        }
        if (terrain.universal
                || (terrain.globalBiomes != null
                && terrain.globalBiomes.policy >= 9)) {
            MappedWaterSurface.restore(terrain, chunkX, chunkZ, data);
        }
        // Ores were already placed in generateNoise, or are never placed, unless they are deferred
        // to this pass.
        if (nativeSurface() || !deferOres()) {
            return;
        }
        OreField oreField = oreFields.get().begin(
                chunkX, chunkZ, data.getMinHeight(), data.getMaxHeight(),
                world.getSeed());
        for (int x = 0; x < 16; ++x) {
            for (int z = 0; z < 16; ++z) {
                int worldX = chunkX * 16 + x;
                int worldZ = chunkZ * 16 + z;
                Terrain.Column column = terrain.sample(worldX, worldZ);
                if (!column.covered()) {
                    continue;
                }
                int ground = Math.min(
                        data.getMaxHeight() - 10, column.ground());
                for (int y = data.getMinHeight() + 3;
                     y < ground - 5; ++y) {
                    // Only stone and deepslate are replaced, so air, water and blocks restored by
                    // carving and earlier steps stay as they are.
                    Material stone = data.getType(x, y, z);
                    if (stone != Material.STONE
                            && stone != Material.DEEPSLATE) {
                        continue;
                    }
                    Material material = ore(worldX, y, worldZ, oreField);
                    if (material != null) {
                        data.setBlock(x, y, z, material);
                    }
                }
            }
        }
    }

    /**
     * Base top block by kind: 4 and 5 give grass, 0, 2 and 3 give gravel. Any other kind is stone
     * when more than 75 above sea and sand otherwise. Example with sea 62: kind 1 at ground 140
     * gives STONE and at ground 137 gives SAND.
     */
    static Material surfaceMaterial(
            int kind,
            int ground,
            int sea
    ) {
        return kind == 4 || kind == 5
                ? Material.GRASS_BLOCK
                : kind == 0 || kind == 2 || kind == 3
                ? Material.GRAVEL
                : ground > sea + 75 ? Material.STONE : Material.SAND;
    }

    /**
     * Picks the material for the blocks just under the top: grass sits on dirt, sand on sandstone,
     * gravel on stone, and any other top repeats itself.
     */
    static Material subsurfaceMaterial(
            Material surface
    ) {
        return surface == Material.GRASS_BLOCK
                ? Material.DIRT
                : surface == Material.SAND
                ? Material.SANDSTONE
                : surface == Material.GRAVEL
                ? Material.STONE : surface;
    }

    /**
     * Replaces surfaceMaterial for tiled data. Kind 1 becomes stone only when it is both more than
     * 180 above sea and has cover 201; unlisted kinds fall back to grass.
     */
    static Material globalSurface(
            Terrain.Column column,
            int ground,
            int sea
    ) {
        return switch (column.kind()) {
            case 0, 2, 3 -> Material.GRAVEL;
            case 1 -> ground > sea + 180
                    && column.cover() == 201
                    ? Material.STONE : Material.SAND;
            case 6 -> Material.SNOW_BLOCK;
            case 8 -> Material.MUD;
            case 10 -> Material.STONE;
            default -> Material.GRASS_BLOCK;
        };
    }

    /**
     * Returns biome names as strings, which surfaceBiome's switch turns into Biome values. Oceans
     * use absolute latitude: above 60 is frozen, below 25 is warm, and anything else is plain
     * ocean, so -65 gives FROZEN_OCEAN. Kind 7 picks by cover code, and cover 50 becomes jungle
     * only within 30 degrees of the equator.
     */
    static String globalBiome(
            Terrain.Column column,
            double latitude,
            int sea
    ) {
        return switch (column.kind()) {
            case 0 -> Math.abs(latitude) > 60.0
                    ? "FROZEN_OCEAN"
                    : Math.abs(latitude) < 25.0
                    ? "WARM_OCEAN" : "OCEAN";
            case 1 -> "DESERT";
            case 2 -> "RIVER";
            case 3 -> "RIVER";
            case 6 -> "SNOWY_PLAINS";
            case 7 -> column.cover() == 73
                    ? "OLD_GROWTH_PINE_TAIGA"
                    : column.cover() == 70
                    || column.cover() == 71
                    || column.cover() == 72
                    || column.cover() == 80
                    || column.cover() == 81
                    ? "TAIGA"
                    : column.cover() == 50
                    && Math.abs(latitude) < 30.0
                    ? "JUNGLE" : "FOREST";
            case 8 -> column.cover() == 170
                    ? "MANGROVE_SWAMP" : "SWAMP";
            case 9 -> Math.abs(latitude) < 40.0
                    ? "SAVANNA" : "PLAINS";
            case 10 -> "STONY_PEAKS";
            case 11 -> "PLAINS";
            // Unlisted kinds become MEADOW only when more than 110 above sea and more than 30
            // degrees from the equator.
            default -> column.ground() > sea + 110
                    && Math.abs(latitude) > 30.0
                    ? "MEADOW" : "PLAINS";
        };
    }

    /**
     * In the green delta, kind 5 is forced to PLAINS; everything else defers to globalBiome.
     */
    static String selectedBiome(
            Terrain.Column column,
            boolean greenDelta,
            double latitude,
            int sea
    ) {
        return greenDelta && column.kind() == 5
                ? "PLAINS"
                : globalBiome(column, latitude, sea);
    }

    /**
     * The thresholds are cumulative on one roll, so earlier bands take precedence. At y 10 a
     * portion of 50 misses diamond (under 18) and becomes redstone, while at y 40 the same portion
     * skips the y<16 and y<32 bands and becomes lapis. Below y 0 each ore takes its deepslate
     * form, coal needs y above 0, and null leaves the block as it is.
     */
    private Material ore(int x, int y, int z, OreField oreField) {
        int portion = oreField.roll(x, y, z);
        boolean deepslate = y < 0;
        return y < 16 && portion < 18
                ? (deepslate ? Material.DEEPSLATE_DIAMOND_ORE
                : Material.DIAMOND_ORE)
                : y < 16 && portion < 85
                ? (deepslate ? Material.DEEPSLATE_REDSTONE_ORE
                : Material.REDSTONE_ORE)
                : y < 32 && portion < 125
                ? (deepslate ? Material.DEEPSLATE_GOLD_ORE
                : Material.GOLD_ORE)
                : y < 64 && portion < 160
                ? (deepslate ? Material.DEEPSLATE_LAPIS_ORE
                : Material.LAPIS_ORE)
                : portion < 310
                ? (deepslate ? Material.DEEPSLATE_IRON_ORE
                : Material.IRON_ORE)
                : y > -16 && portion < 440
                ? (deepslate ? Material.DEEPSLATE_COPPER_ORE
                : Material.COPPER_ORE)
                : y > 0 && portion < 650 ? Material.COAL_ORE : null;
    }

    /**
     * Returns the first block above the chosen surface. Ocean floor maps ignore water, and other
     * maps use the higher of ground and water. Example: ground 40 and water 62 give 41 for
     * OCEAN_FLOOR and 63 otherwise.
     */
    @Override
    public int getBaseHeight(
            WorldInfo world,
            Random random,
            int x,
            int z,
            HeightMap heightMap
    ) {
        terrain.bindNativeSeed(world.getSeed());
        Terrain.Column column = terrain.sample(x, z);
        int ground = heightMap == HeightMap.OCEAN_FLOOR
                || heightMap == HeightMap.OCEAN_FLOOR_WG
                ? column.ground() : Math.max(column.ground(), column.water());
        return ground + 1;
    }

    /**
     * Tries the sources in priority order and returns the first answer: lakes, global biomes,
     * ecology500, world or russia ocean bands, alpine peaks, regional oceans, regional ecology,
     * tiled data, then a kind-based default. A null from any source falls through to the next.
     */
    private Biome surfaceBiome(
            Terrain.Column column,
            int x,
            int z
    ) {
        if (terrain.lakes != null
                && terrain.lakes.at(column, x, z)) {
            // Lakes at 66 degrees or more from the equator become frozen rivers.
            return Math.abs(terrain.projection.lat(z)) >= 66.0
                    ? Biome.FROZEN_RIVER : Biome.RIVER;
        }
        if (terrain.globalBiomes != null) {
            Biome biome = terrain.globalBiomes.biome(terrain, column, x, z);
            if (biome != null) {
                return biome;
            }
        }
        if (terrain.ecology500 != null) {
            Biome biome = terrain.ecology500.biome(terrain, column, x, z);
            if (biome != null) {
                return biome;
            }
        }
        if (terrain.world() && column.kind() == 0) {
            double latitude = Math.abs(terrain.projection.lat(z));
            // Depth is water level minus ground, compared against 30 unless polish supplies its
            // own threshold.
            boolean deep = column.water() - column.ground()
                    >= (polish == null ? 30
                    : polish.deepThreshold());
            // Example: latitude 50 at depth 35 gives DEEP_OCEAN. At latitude 10, shallow water
            // gives WARM_OCEAN and deep water gives DEEP_LUKEWARM_OCEAN.
            return latitude >= 70.0 ? deep
                    ? Biome.DEEP_FROZEN_OCEAN
                    : Biome.FROZEN_OCEAN
                    : latitude >= 60.0 ? deep
                    ? Biome.DEEP_COLD_OCEAN : Biome.COLD_OCEAN
                    : latitude >= 45.0 ? deep
                    ? Biome.DEEP_OCEAN : Biome.OCEAN
                    : latitude >= 25.0 ? deep
                    ? Biome.DEEP_LUKEWARM_OCEAN
                    : Biome.LUKEWARM_OCEAN
                    : deep ? Biome.DEEP_LUKEWARM_OCEAN
                    : Biome.WARM_OCEAN;
        }
        // Uses signed latitude and decides only at 50 or above; ocean columns further south fall
        // through to the later rules.
        if (terrain.russia() && column.kind() == 0) {
            double latitude = terrain.projection.lat(z);
            boolean deep = column.water() - column.ground()
                    >= (polish == null ? 30
                    : polish.deepThreshold());
            if (latitude >= 65.0) {
                return deep ? Biome.DEEP_FROZEN_OCEAN
                        : Biome.FROZEN_OCEAN;
            }
            if (latitude >= 50.0) {
                return deep ? Biome.DEEP_COLD_OCEAN
                        : Biome.COLD_OCEAN;
            }
        }
        if (terrain.landscape instanceof AlpineTerrain alpine) {
            String alpineBiome =
                    alpine.mountainBiome(column, x, z);
            if (alpineBiome != null) {
                return RegionalEcology.resolve(alpineBiome);
            }
        }
        if (polish != null && polish.oceans().equals("regional")
                && OceanBiomes.marine(column.kind(),
                terrain.projection.lat(z),
                terrain.projection.lon(x))) {
            return EuropeBiomes.activeAt(terrain,
                    terrain.projection.lat(z),
                    terrain.projection.lon(x))
                    && column.kind() == 0
                    ? OceanBiomes.resolve(EuropeBiomes.ocean(column,
                    terrain.projection.lat(z),
                    terrain.projection.lon(x), polish))
                    : OceanBiomes.biome(column, terrain.projection.lat(z),
                    terrain.projection.lon(x), polish);
        }
        if (terrain.ecology != null) {
            String biome = terrain.ecology.choose(
                    terrain, column, terrain.projection.lat(z),
                    terrain.projection.lon(x));
            if (biome != null) {
                return biome.equals("DESERT") ? Biome.DESERT
                        : biome.equals("JUNGLE") ? Biome.JUNGLE
                        : RegionalEcology.resolve(biome);
            }
        }
        // Inside a correction region, kind 5 is forced to PLAINS before globalBiome is consulted.
        // Names without a case below map to PLAINS.
        if (terrain.data.tiled()) {
            String source = terrain.corrections != null
                    && terrain.corrections.region(terrain.projection.lat(z),
                    terrain.projection.lon(x)) != 0
                    && column.kind() == 5
                    ? "PLAINS" : selectedBiome(column,
                    terrain.isGreenDelta(x, z),
                    terrain.projection.lat(z), terrain.sea);
            return switch (source) {
                case "DESERT" -> Biome.DESERT;
                case "RIVER" -> Biome.RIVER;
                case "SNOWY_PLAINS" -> Biome.SNOWY_PLAINS;
                case "JUNGLE" -> Biome.JUNGLE;
                case "TAIGA" -> Biome.TAIGA;
                case "OLD_GROWTH_PINE_TAIGA" ->
                        Biome.OLD_GROWTH_PINE_TAIGA;
                case "FOREST" -> Biome.FOREST;
                case "MANGROVE_SWAMP" -> Biome.MANGROVE_SWAMP;
                case "SWAMP" -> Biome.SWAMP;
                case "SAVANNA" -> Biome.SAVANNA;
                case "MEADOW" -> Biome.MEADOW;
                case "STONY_PEAKS" -> Biome.STONY_PEAKS;
                case "FROZEN_OCEAN" -> Biome.FROZEN_OCEAN;
                case "WARM_OCEAN" -> Biome.WARM_OCEAN;
                case "OCEAN" -> Biome.OCEAN;
                default -> Biome.PLAINS;
            };
        }
        return switch (column.kind()) {
            case 0 -> Biome.WARM_OCEAN;
            case 2, 3 -> Biome.RIVER;
            case 4, 5 -> Biome.PLAINS;
            default -> column.ground() > terrain.sea + 75
                    ? Biome.STONY_PEAKS : Biome.DESERT;
        };
    }

    /**
     * Surface biomes are cached per thread in 4096-entry caches keyed by x and z only, because the
     * surface answer does not depend on y. Cave answers depend on y and are never cached.
     */
    @Override
    public BiomeProvider getDefaultBiomeProvider(WorldInfo world) {
        if (terrain.ecology500 != null) {
            terrain.ecology500.bindSeed(world.getSeed());
        }
        return new BiomeProvider() {
            private final ThreadLocal<LongCache<Terrain.Column>> columnCache =
                    ThreadLocal.withInitial(() -> new LongCache<>(4096));
            private final ThreadLocal<LongCache<Biome>> surfaceCache =
                    ThreadLocal.withInitial(() -> new LongCache<>(4096));

            @Override
            public Biome getBiome(
                    WorldInfo info,
                    int x,
                    int y,
                    int z
            ) {
                terrain.bindNativeSeed(info.getSeed());
                long surfaceKey = Terrain.cacheKey(x, z);
                LongCache<Biome> surfaceBiomes = surfaceCache.get();
                Biome cachedSurface = surfaceBiomes.get(surfaceKey);
                // Without modern caves the cache always answers. With modern caves it answers
                // directly only for native surfaces at or above sea-8, which lies above the cave
                // band; other heights are checked for a cave biome first.
                if (cachedSurface != null
                        && (!modernCaves
                        || (nativeSurface()
                        && y >= terrain.sea - 8))) {
                    return cachedSurface;
                }
                // The lake shortcut applies only without modern caves, so lakes never hide the
                // cave biomes below them.
                if (!modernCaves && terrain.lakes != null
                        && terrain.lakes.lakeAt(x, z)) {
                    Biome surface = Math.abs(terrain.projection.lat(z))
                            >= 66.0 ? Biome.FROZEN_RIVER
                            : Biome.RIVER;
                    surfaceBiomes.put(surfaceKey, surface);
                    return surface;
                }
                Terrain.Column column;
                // Geographic global biomes also cache the sampled column. Otherwise the column is
                // sampled fresh, using biomeSample whenever global biomes exist.
                if (terrain.globalBiomes != null
                        && terrain.globalBiomes.geographic()) {
                    LongCache<Terrain.Column> columns = columnCache.get();
                    column = columns.get(surfaceKey);
                    if (column == null) {
                        column = terrain.biomeSample(x, z);
                        columns.put(surfaceKey, column);
                    }
                } else {
                    column = terrain.globalBiomes != null
                            ? terrain.biomeSample(x, z)
                            : terrain.sample(x, z);
                }
                // Cave biomes apply to covered columns above y -58 and below whichever is lower of
                // 12 under ground and 8 under sea. Example: ground 100 and sea 62 allow y -57 to
                // 53.
                if (modernCaves && column.covered()
                        && y > -58
                        && y < Math.min(column.ground() - 12,
                        terrain.sea - 8)) {
                    // Geographic maps use a fixed seed, so their cave biomes repeat across world
                    // seeds; other maps follow the world seed.
                    long seed = terrain.globalBiomes != null
                            && terrain.globalBiomes.geographic()
                            ? 7181L : info.getSeed();
                    double cave = Terrain.noise(
                            x / 170.0, y / 90.0,
                            z / 170.0, seed + 6021L);
                    if (terrain.globalBiomes != null
                            && terrain.globalBiomes.policy >= 6) {
                        String label = Global6Mapping.cave(
                                y, column.ground(),
                                terrain.projection.lat(z),
                                terrain.projection.lon(x),
                                column.kind() == 6
                                        || column.kind() == 10,
                                cave,
                                Terrain.noise(
                                        x / 64.0, 0.0, z / 64.0,
                                        seed + 81839L));
                        if (label != null) {
                            return terrain.globalBiomes.resolve(label);
                        }
                    } else if (terrain.ecology500 != null
                            && terrain.ecology500.full != null) {
                        Biome label = terrain.ecology500.full
                                .caveBiome(terrain, column,
                                        x, y, z, cave);
                        if (label != null) {
                            return label;
                        }
                    } else if (cave > 0.28) {
                        return Biome.LUSH_CAVES;
                    } else if (cave < -0.26) {
                        return Biome.DRIPSTONE_CAVES;
                    }
                }
                if (cachedSurface != null) {
                    return cachedSurface;
                }
                Biome surface = surfaceBiome(column, x, z);
                // Only at policy exactly 9, not higher, is the result narrowed through
                // SpruceCountries before it is cached.
                if (terrain.globalBiomes != null
                        && terrain.globalBiomes.policy == 9) {
                    surface = SpruceCountries.restrict(
                            surface, terrain.projection.lat(z),
                            terrain.projection.lon(x),
                            terrain.globalBiomes);
                }
                surfaceBiomes.put(surfaceKey, surface);
                return surface;
            }

            // Builds the list of biomes this provider can report, following the branches of
            // getBiome: a base list, then additions for each enabled subsystem. The LinkedHashSet
            // drops duplicates while keeping the order of first addition, and the result is
            // returned unmodifiable.
            @Override
            public List<Biome> getBiomes(WorldInfo info) {
                List<Biome> values = terrain.biomes != null
                        ? List.of(
                        Biome.DESERT,
                        Biome.RIVER,
                        Biome.SNOWY_PLAINS,
                        Biome.FOREST,
                        Biome.MEADOW,
                        Biome.STONY_PEAKS,
                        Biome.PLAINS,
                        Biome.OCEAN,
                        Biome.WARM_OCEAN,
                        Biome.FROZEN_OCEAN)
                        : terrain.data.tiled()
                        ? List.of(
                        Biome.DESERT,
                        Biome.RIVER,
                        Biome.SNOWY_PLAINS,
                        Biome.JUNGLE,
                        Biome.TAIGA,
                        Biome.FOREST,
                        Biome.MANGROVE_SWAMP,
                        Biome.SWAMP,
                        Biome.SAVANNA,
                        Biome.MEADOW,
                        Biome.FROZEN_OCEAN,
                        Biome.WARM_OCEAN,
                        Biome.OCEAN,
                        Biome.PLAINS)
                        : List.of(
                        Biome.WARM_OCEAN,
                        Biome.RIVER,
                        Biome.PLAINS,
                        Biome.STONY_PEAKS,
                        Biome.DESERT);
                Set<Biome> active = new LinkedHashSet<>(values);
                if (terrain.globalBiomes != null
                        && terrain.globalBiomes.policy >= 6) {
                    for (String biome : FullBiomes500.SURFACE) {
                        active.add(terrain.globalBiomes.resolve(biome));
                    }
                    if (modernCaves) {
                        for (String biome : FullBiomes500.CAVES) {
                            active.add(terrain.globalBiomes.resolve(biome));
                        }
                    }
                }
                if (terrain.lakes != null) {
                    active.add(Biome.RIVER);
                    active.add(Biome.FROZEN_RIVER);
                }
                if (terrain.globalBiomes != null) {
                    for (String biome : GlobalBiomes.PALETTE) {
                        active.add(terrain.globalBiomes.resolve(biome));
                    }
                    if (terrain.globalBiomes.policy >= 3) {
                        active.add(Biome.BEACH);
                    }
                    if (terrain.globalBiomes.policy >= 4) {
                        for (String biome : GlobalBiomes.VARIANTS) {
                            active.add(terrain.globalBiomes.resolve(biome));
                        }
                    }
                }
                if (terrain.ecology500 != null) {
                    active.addAll(Ecology500.palette());
                    if (terrain.ecology500.full != null) {
                        for (String biome : FullBiomes500.SURFACE) {
                            active.add(terrain.ecology500.full
                                    .resolve(biome));
                        }
                    }
                }
                if (terrain.world()) {
                    active.add(Biome.JUNGLE);
                }
                if (terrain.russia()) {
                    active.add(Biome.DEEP_FROZEN_OCEAN);
                    active.add(Biome.COLD_OCEAN);
                    active.add(Biome.DEEP_COLD_OCEAN);
                }
                if (terrain.ecology != null) {
                    for (String biome : terrain.ecology.palette()) {
                        active.add(RegionalEcology.resolve(biome));
                    }
                }
                if (terrain.landscape instanceof AlpineTerrain) {
                    active.add(Biome.FROZEN_PEAKS);
                    active.add(Biome.JAGGED_PEAKS);
                    active.add(Biome.SNOWY_SLOPES);
                }
                if (terrain.corrections != null) {
                    active.add(Biome.OLD_GROWTH_PINE_TAIGA);
                }
                if (EuropeBiomes.active(terrain)) {
                    active.add(Biome.STONY_PEAKS);
                }
                if (polish != null
                        && polish.oceans().equals("regional")) {
                    for (String biome : OceanBiomes.PALETTE) {
                        active.add(OceanBiomes.resolve(biome));
                    }
                }
                if (modernCaves) {
                    active.add(Biome.LUSH_CAVES);
                    active.add(Biome.DRIPSTONE_CAVES);
                    if (terrain.ecology500 != null
                            && terrain.ecology500.full != null) {
                        for (String biome : FullBiomes500.CAVES) {
                            active.add(terrain.ecology500.full
                                    .resolve(biome));
                        }
                    }
                }
                return List.copyOf(active);
            }
        };
    }

    /**
     * Accepts a spawn computed elsewhere. y must lie in -60 to 310 inclusive, or the call throws
     * and the previous spawn stays.
     */
    void preparedSpawn(int x, int y, int z) {
        if (y < -60 || y > 310) {
            throw new IllegalArgumentException("Invalid prepared spawn height");
        }
        preparedSpawn = new int[]{x, y, z};
    }

    /**
     * Computes the spawn up front and publishes it only after any sampling. For high-resolution
     * data it samples a 5 by 5 grid at 80-block spacing reaching 160 blocks around the spawn, and
     * discards the values. Like findSpawn, it throws when no dry column is near.
     */
    public void prepareFixedSpawn() {
        int[] prepared = findSpawn();
        if (terrain.data instanceof HighResolutionData) {
            for (int dz = -160; dz <= 160; dz += 80) {
                for (int dx = -160; dx <= 160; dx += 80) {
                    double latitude = terrain.projection.lat(
                            prepared[2] + dz);
                    double longitude = terrain.projection.lon(
                            prepared[0] + dx);
                    // Only grid points inside the mapped area are sampled.
                    if (terrain.contains(latitude, longitude)) {
                        terrain.data.sample(latitude, longitude);
                    }
                }
            }
        }
        preparedSpawn = prepared;
    }

    /**
     * With native mountains the spawn is searched again every time, after the seed is bound.
     * Otherwise the prepared spawn is used, and a search runs only when none was prepared. The 0.5
     * offsets centre the location on the block.
     */
    @Override
    public Location getFixedSpawnLocation(
            World world,
            Random random
    ) {
        terrain.bindNativeSeed(world.getSeed());
        int[] spawn = terrain.nativeMountains()
                ? findSpawn() : preparedSpawn;
        if (spawn == null) {
            spawn = findSpawn();
        }
        return new Location(world, spawn[0] + 0.5, spawn[1],
                spawn[2] + 0.5);
    }

    /**
     * Searches square rings of growing radius, 0 through 63, around the projected target. The
     * first covered column whose water lies below ground wins, and y is set one above ground.
     * Without a match it throws.
     */
    private int[] findSpawn() {
        int spawnX = (int) Math.floor(terrain.projection.x(spawnLon));
        int spawnZ = (int) Math.floor(terrain.projection.z(spawnLat));
        for (int radius = 0; radius < 64; ++radius) {
            for (int dx = -radius; dx <= radius; ++dx) {
                for (int dz = -radius; dz <= radius; ++dz) {
                    // Interior cells were tested by smaller rings, so only each ring's border is
                    // visited. Radius 1, for example, tests 8 columns and skips the centre.
                    if (Math.abs(dx) != radius
                            && Math.abs(dz) != radius) {
                        continue;
                    }
                    Terrain.Column column = terrain.sample(
                            spawnX + dx, spawnZ + dz);
                    if (column.covered()
                            && column.water() < column.ground()) {
                        return new int[]{
                                spawnX + dx,
                                column.ground() + 1,
                                spawnZ + dz
                        };
                    }
                }
            }
        }
        throw new IllegalStateException(
                "No dry spawn within 64 blocks of configured geographic spawn");
    }

    /**
     * Vanilla noise runs before generateNoise only in modern cave mode, where generateNoise keeps
     * its caves and mountains and clears the rest.
     */
    @Override
    public boolean shouldGenerateNoise() {
        return modernCaves;
    }

    @Override
    public boolean shouldGenerateNoise(
            WorldInfo world,
            Random random,
            int chunkX,
            int chunkZ
    ) {
        // Additionally limited to chunks whose checked corners lie in the mapped area.
        return modernCaves && coveredChunk(chunkX, chunkZ);
    }

    @Override
    public boolean shouldGenerateSurface() {
        return nativeSurface();
    }

    @Override
    public boolean shouldGenerateSurface(
            WorldInfo world,
            Random random,
            int chunkX,
            int chunkZ
    ) {
        return nativeSurface()
                && coveredChunk(chunkX, chunkZ);
    }

    /**
     * Vanilla carvers run before generateCaves in both the vanilla and the modern mode.
     */
    @Override
    public boolean shouldGenerateCaves() {
        return vanillaCaves;
    }

    @Override
    public boolean shouldGenerateCaves(
            WorldInfo world,
            Random random,
            int chunkX,
            int chunkZ
    ) {
        return vanillaCaves
                && coveredChunk(chunkX, chunkZ);
    }

    /**
     * Decorations are off by default and enabled per chunk, on tiled data or where the chunk holds
     * a kind 5 column. This matches hasTrees in generateNoise, so vanilla decoration and the
     * simple grass and oaks never share a chunk.
     */
    @Override
    public boolean shouldGenerateDecorations() {
        return false;
    }

    @Override
    public boolean shouldGenerateDecorations(
            WorldInfo world,
            Random random,
            int chunkX,
            int chunkZ
    ) {
        return terrain.data.tiled()
                || terrain.containsKindInChunk(5, chunkX, chunkZ);
    }

    @Override
    public boolean shouldGenerateStructures() {
        return structures;
    }

    @Override
    public boolean shouldGenerateStructures(
            WorldInfo world,
            Random random,
            int chunkX,
            int chunkZ
    ) {
        return structures
                && coveredChunk(chunkX, chunkZ);
    }

    /**
     * Tests only the chunk's minimum corner and the opposite corner at +15; the columns between
     * them are not checked.
     */
    private boolean coveredChunk(int chunkX, int chunkZ) {
        int x = chunkX * 16;
        int z = chunkZ * 16;
        return terrain.contains(terrain.projection.lat(z),
                terrain.projection.lon(x))
                && terrain.contains(terrain.projection.lat(z + 15),
                terrain.projection.lon(x + 15));
    }

    /**
     * Mob spawning stays on everywhere, whatever the other settings.
     */
    @Override
    public boolean shouldGenerateMobs() {
        return true;
    }
}
