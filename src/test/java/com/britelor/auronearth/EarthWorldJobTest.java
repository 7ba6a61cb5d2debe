/*
 * Runs ordered end-to-end jobs on one ServerFixture started with world.data. Test 1 creates e500
 * and e1000. Later tests travel in those worlds, read coordinates and status, sample terrain,
 * prepare spawns, write diagnostics and sync map metadata, with players alex, bea, opal and max
 * joined along the way. The terrain checks convert latitude and longitude to blocks through
 * Projection.earth500 (xz). They run the fixture's "top" command (top) and read the y value from
 * its output (height). The frame helper decodes the varint-length-prefixed payload of
 * auronearth:map plugin messages.
 */
package com.britelor.auronearth;

import com.britelor.earthmap.MapSession;
import org.bukkit.HeightMap;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 5, 7-10, 12-14 on one server with world.data: create, travel, coords, status, terrain, prepare, diagnose, map sync. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EarthWorldJobTest {
    @TempDir static Path dir;
    static ServerFixture s;

    @BeforeAll static void start() throws Exception { s = new ServerFixture(dir, true, false); }
    @AfterAll static void stop() { if (s != null) s.close(); }

    @Test @Order(1)
    void create() throws Exception {
        int mark = s.mark();
        s.run("earth create 500 e500");
        // The output before the success line must include the third stage's progress.
        assertTrue(s.await(mark, "World e500 created successfully!").contains("Stage 3/4"));
        mark = s.mark();
        s.run("earth create 1000 e1000");
        s.await(mark, "World e1000 created successfully!");
        // Only the scales 500 and 1000 are accepted; 700 gets the usage line.
        assertTrue(s.run("earth create 700 x").contains("Usage: /earth create 500 or /earth create 1000"));
        assertTrue(s.run("earth create 500 bad*name").contains("World name must use 1-40 letters"));
        // Neither refused command may leave a world named x behind.
        assertNull(s.server.getWorld("x"));
    }

    @Test @Order(2)
    void travelLandsOnDryGround() throws Exception {
        s.run("join alex");
        // Every column at the Himalayas is under a snow layer, which counts as clear above the ground.
        for (String to : new String[]{"e500", "cairo e500", "himalayas e500", "48.85, 2.35"}) {
            int mark = s.mark();
            s.run("as alex earth tp " + to);
            String out = s.await(mark, "[alex] Arrived");
            Matcher at = Pattern.compile("alex moved to e500 (\\S+) (\\S+) (\\S+)").matcher(out);
            assertTrue(at.find(), out);
            // x and z are floored to block coordinates, because a plain cast would turn -3.5 into
            // -3 instead of -4. y is the feet level.
            int x = (int) Math.floor(Double.parseDouble(at.group(1))), y = (int) Double.parseDouble(at.group(2));
            int z = (int) Math.floor(Double.parseDouble(at.group(3)));
            // The block under the feet must be solid ground, not water.
            Material ground = s.server.getWorld("e500").getType(x, y - 1, z);
            assertTrue(ground.isSolid() && ground != Material.WATER, to + ": " + ground);
            Material feet = s.server.getWorld("e500").getType(x, y, z);
            assertTrue(feet.isAir() || feet == Material.SNOW, to + ": " + feet);
        }
        // Reports the position left by the last trip to 48.85, 2.35.
        assertTrue(s.run("as alex earth coords").contains("Latitude 48.8"));
        // 95 parses as a number pair but falls outside the world's coverage.
        assertTrue(s.run("as alex earth tp 95 0").contains("inside this world geographic coverage"));
        assertTrue(s.run("as alex earth tp north").contains("Use /earth tp <world-name>"));
    }

    @Test @Order(3)
    void coords() throws Exception {
        s.run("join bea");
        // bea has just joined and is not yet in an Earth world.
        assertTrue(s.run("as bea earth coords").contains("[bea] AuronEarth » You are not in an AuronEarth world."));
        int mark = s.mark();
        s.run("as bea earth tp cairo e500");
        s.await(mark, "[bea] Arrived");
        String coords = s.run("as bea earth coords");  // the first dry, clear column of Cairo's chunk
        assertTrue(ServerFixture.near(coords, 30.0444, 31.2357), coords);
        // The console has no position, so it is refused.
        assertTrue(s.run("earth coords").contains("Use this command in-game as a player."));
    }

    @Test @Order(4)
    void status() {
        String console = s.run("earth status");
        assertTrue(console.contains("AuronEarth » Spawn data: "), console);
        // The console sees no per-world line, while a player's status below includes the world and
        // its scale.
        assertTrue(console.contains("Offline pack: ") && !console.contains("world=e500"), console);
        String player = s.run("as bea earth status");
        assertTrue(player.contains("[bea] AuronEarth » Spawn data: "), player);
        for (String line : new String[]{"| 500.0 m/block | world=e500", "Biome profile=", "Freshwater lakes=",
                "Landscape=", "blocked structure starts="}) assertTrue(player.contains(line), line + " in " + player);
    }

    /** Water at sea level over seabed, heights and lake levels from the data, atlas biomes, vegetation. */
    @Test @Order(5)
    void terrainFollowsTheDataset() {
        World w = s.server.getWorld("e500");
        String sea = top(34.5, 18.5);                                     // open Mediterranean
        assertTrue(sea.strip().matches(".*y=63 WATER biome=minecraft:\\w*ocean"), sea);
        int[] p = xz(34.5, 18.5);
        // The ocean-floor heightmap gives the seabed. The seabed must be below 55, and the block
        // at y 55 must still be water.
        int bed = w.getHighestBlockYAt(p[0], p[1], HeightMap.OCEAN_FLOOR);
        assertTrue(bed < 55 && w.getType(p[0], bed, p[1]).isSolid() && w.getType(p[0], 55, p[1]) == Material.WATER, "seabed at " + bed);
        String desert = top(25, 10), alps = top(46.5, 8.5), everest = top(27.9, 86.9);
        // The desert surface must sit above sea level (63) but below 90.
        assertTrue(desert.contains("biome=minecraft:desert") && height(desert) > 63 && height(desert) < 90, desert);
        assertTrue(height(alps) > 150 && height(everest) > height(alps), alps + " / " + everest);
        assertTrue(everest.contains("biome=minecraft:frozen_peaks") || everest.contains("biome=minecraft:jagged_peaks"), everest);
        // Water surfaces follow the data's levels: Victoria 1134 m, Caspian -28 m, the Nile at Luxor 70 m (25 m a block).
        String victoria = top(-1, 33), caspian = top(42, 50.5), nile = top(26.15, 32.7);
        // Victoria: 63 + 1134 / 25 = 108.36, so y must be 107 to 110. Nile: 63 + 70 / 25 = 65.8,
        // so y must be 64 to 67.
        assertTrue(victoria.contains("WATER") && Math.abs(height(victoria) - (63 + 1134 / 25.0)) < 2, victoria);
        assertTrue(caspian.contains("WATER") && height(caspian) < 63, caspian);
        assertTrue(nile.contains("WATER") && Math.abs(height(nile) - (63 + 70 / 25.0)) < 2, nile);
        assertTrue(top(-2, 20).contains("biome=minecraft:jungle"));
        p = xz(-2, 20);
        // & ~15 gives the chunk origin, for example -37 becomes -48. All 256 columns of that chunk
        // are checked, and more than 20 must have leaves on top.
        int leaves = 0;                                                   // in the chunk top loaded
        for (int dx = 0; dx < 16; dx++)
            for (int dz = 0; dz < 16; dz++)
                if (w.getHighestBlockAt((p[0] & ~15) + dx, (p[1] & ~15) + dz).getType().name().endsWith("LEAVES")) leaves++;
        assertTrue(leaves > 20, "rainforest leaves " + leaves);
    }

    @Test @Order(6)
    void prepareShowsTheBossBarToAnOp() throws Exception {
        int mark = s.mark();
        s.run("earth prepare e500");
        s.await(mark, "AuronEarth » Spawn prepared for e500.");
        s.run("join opal op");
        mark = s.mark();
        // An op who runs prepare sees a boss bar while it works, and the bar is removed when it
        // ends.
        s.run("as opal earth prepare e1000");
        String out = s.await(mark, "[opal] AuronEarth » Spawn prepared for e1000.");
        assertTrue(out.contains("[opal] bossbar Preparing e1000") && out.contains("[opal] bossbar removed"), out);
    }

    @Test @Order(7)
    void diagnoseWritesAFile() throws Exception {
        int mark = s.mark();
        s.run("earth diagnose e500");
        s.await(mark, "Spawn diagnostic saved");
        Path folder = dir.resolve("plugins/AuronEarth/diagnostics");
        try (var files = Files.list(folder)) {
            // The file name carries the world and a run of digits after "spawn-".
            assertTrue(files.anyMatch(f -> f.getFileName().toString().matches("spawn-e500-\\d+\\.txt")));
        }
        assertTrue(s.run("earth diagnose").contains("Usage: /earth diagnose"));
        assertTrue(s.run("earth diagnose world").contains("That is not a loaded Earth world"));
    }

    @Test @Order(8)
    void mapSyncSendsTheFramedMetadata() throws Exception {
        int mark = s.mark();
        // max joins as an op with the addon; the message sent on join decodes to no map session.
        s.run("join max op addon");
        assertNull(MapSession.decode(frame(s.await(mark, "[max] plugin message auronearth:map"))));
        mark = s.mark();
        s.run("as max earth tp e500");
        // Only the framing of the payload sent after travel is checked here.
        frame(s.await(mark, "[max] plugin message auronearth:map"));
        String sync = s.run("as max earth map sync");
        assertTrue(sync.contains("Earth map world settings sent"), sync);
        // A global Earth world covers more than one regional map, so the addon is told it has none ("0").
        assertNull(MapSession.decode(frame(sync)));
        assertTrue(s.run("earth map sync").contains("Use /earth map sync in game"));
    }

    /** The payload of the last auronearth:map message in out, checked against its varint length prefix. */
    private static String frame(String out) {
        Matcher m = Pattern.compile("plugin message auronearth:map ([0-9a-f]+)").matcher(out);
        String hex = null;
        while (m.find()) hex = m.group(1);
        assertNotNull(hex, out);
        byte[] bytes = HexFormat.of().parseHex(hex);
        int length = 0, i = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = bytes[i++];
            length |= (b & 0x7F) << shift;
            // A Java byte is non-negative only when its high bit is clear, which marks the last
            // prefix byte.
            if (b >= 0) break;
        }
        // The prefix must account for every byte that follows it, no more and no fewer.
        assertEquals(bytes.length - i, length);
        return new String(bytes, i, length, StandardCharsets.UTF_8);
    }

    private static int[] xz(double lat, double lon) {
        // Projection.earth500 is the projection matching the scale of world e500.
        Projection p = Projection.earth500();
        return new int[]{(int) Math.floor(p.x(lon)), (int) Math.floor(p.z(lat))};
    }

    private static String top(double lat, double lon) {
        int[] p = xz(lat, lon);
        // The fixture's top command takes the world and block x and z, and prints the surface y,
        // block and biome.
        return s.run("top e500 " + p[0] + " " + p[1]);
    }

    private static int height(String top) {
        // The pattern allows a negative y, for surfaces below zero.
        Matcher m = Pattern.compile("y=(-?\\d+)").matcher(top);
        assertTrue(m.find(), top);
        return Integer.parseInt(m.group(1));
    }
}
