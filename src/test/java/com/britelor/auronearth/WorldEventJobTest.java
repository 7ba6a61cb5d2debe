/*
 * Drives one shared server through ordered checks of a 1:500 Earth world named e500, whose config
 * allows villages only on flat ground. start() writes that config, creates the world and teleports
 * the operator alex into it. The tests then read console output after marks, run commands as alex,
 * and inspect chunk persistent data on the main thread through onMain. The order matters: later
 * tests use alex's position from earlier moves and chunks generated by earlier top commands.
 */
package com.britelor.auronearth;

import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.persistence.PersistentDataContainer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 25, 26, 24, 18 and 23 on one server with e500 (flat-only villages): the plugin's world, chunk and player events. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldEventJobTest {
    /**
     * These are the keys the plugin writes on chunks: a trim candidate stamp and a protection
     * flag.
     */
    static final NamespacedKey CANDIDATE = new NamespacedKey("auronearth", "trim_candidate"),
            PROTECTED = new NamespacedKey("auronearth", "trim_protected");
    @TempDir static Path dir;
    static ServerFixture s;
    /**
     * The console output of world creation is kept for the message-order check in the first test.
     */
    static String creation;

    @BeforeAll static void start() throws Exception {
        // e500 takes villages on flat ground only.
        Files.writeString(Files.createDirectories(dir.resolve("plugins/AuronEarth")).resolve("config.yml"),
                "terrain:\n  structures:\n    villages:\n      flat-only: true\n      max-height-difference-blocks: 0\n");
        s = new ServerFixture(dir, true, false);
        // The mark is taken before the command so that await finds the success line among later
        // output and returns that output.
        int mark = s.mark();
        s.run("earth create 500 e500");
        creation = s.await(mark, "World e500 created successfully!");
        s.run("join alex op");
        mark = s.mark();
        s.run("as alex earth tp e500");
        s.await(mark, "Arrived");
    }
    @AfterAll static void stop() { if (s != null) s.close(); }

    /**
     * Bukkit objects must be used on the server thread. The supplier runs there while the test
     * thread waits up to 30 seconds for it, and a longer wait throws TimeoutException.
     */
    static <T> T onMain(Supplier<T> work) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        s.server.runOnMain(() -> result.complete(work.get()));
        return result.get(30, TimeUnit.SECONDS);
    }
    static PersistentDataContainer chunkData(int x, int z) throws Exception {
        // Getting the chunk loads it, or generates it if it does not exist yet. Test 4 then calls
        // has() on this same container after commands run.
        return onMain(() -> s.server.getWorld("e500").getChunkAt(x, z).getPersistentDataContainer());
    }
    static int blockedStarts() {
        // Reads the running total from earth status; the test fails if the line is missing.
        Matcher m = Pattern.compile("blocked structure starts=(\\d+)").matcher(s.run("as alex earth status"));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    @Test @Order(1)
    void worldInitInstallsTheVegetationGatesAndTheExactBiomeSource() {
        int gates = creation.indexOf("[AuronEarth] Natural vegetation restrictions installed for e500 (");
        int source = creation.indexOf("[AuronEarth] Exact geographic biome adapter enabled for e500; native climate input was unused");
        // The vegetation message must appear first, after the start of the output, followed by the
        // biome adapter message and then the success line.
        assertTrue(gates > 0 && source > gates && creation.indexOf("created successfully") > source, creation);
    }

    @Test @Order(2)
    void travelPreparesTheDataTileAheadOfThePlayer() throws Exception {
        int mark = s.mark();
        // East from Cairo (30.04 N): the tile 26 chunks further east (416 blocks, 1.87 degrees at 1:500) is prepared.
        s.run("move alex 7400 70 -6689.5");
        // Only the latitude prefix is part of the awaited line; the line must end with longitude
        // 35.11.
        assertTrue(s.await(mark, "[AuronEarth] Geographic data prepared ahead of travel near 30.0").contains(", 35.11\n"));
    }

    @Test @Order(3)
    void structureStartsOnCoastsRiversAndUnevenVillageSitesAreRefusedAndCounted() {
        int before = blockedStarts();
        // The Nile delta coast around Alexandria.
        for (int x = 6500; x <= 6900; x += 48) for (int z = -7100; z <= -6800; z += 48) s.run("top e500 " + x + " " + z);
        // The total only grows, so a larger value shows that the chunks just generated produced
        // new refusals.
        assertTrue(blockedStarts() > before);
        // The desert west of the Nile, away from coasts and rivers: only its village starts, on uneven ground, are refused.
        before = blockedStarts();
        for (int x = 6200; x <= 6600; x += 48) for (int z = -6400; z <= -6100; z += 48) s.run("top e500 " + x + " " + z);
        assertTrue(blockedStarts() > before);
    }

    @Test @Order(4)
    void newChunksAreTrimCandidatesAndPlayersProtectTheChunksAroundThem() throws Exception {
        // Shifting by 4 turns block into chunk coordinates and floors negatives: -7100 >> 4 is
        // -444. far comes from test 3's sweep; here is where test 2 moved alex.
        PersistentDataContainer far = chunkData(6500 >> 4, -7100 >> 4), here = chunkData(7400 >> 4, -6690 >> 4);
        assertTrue(far.has(CANDIDATE) && !far.has(PROTECTED));
        assertTrue(here.has(CANDIDATE) && here.has(PROTECTED));
        // Each action must restore the protection flag that was cleared just before it: the
        // protect command, placing a block and breaking one.
        for (String action : new String[] {"as alex earth trim protect", "place alex STONE", "break alex"}) {
            // The flag is removed on the main thread, so each action starts without it.
            onMain(() -> { here.remove(PROTECTED); return null; });
            String out = s.run(action);
            assertTrue(here.has(PROTECTED), action + ": " + out);
        }
        assertTrue(s.run("as alex earth trim protect").contains("Loaded chunks around you are permanently protected from trimming."));
        assertTrue(s.run("earth trim").contains("Stop the server, then use the included trim tool: scan first"));
    }

    @Test @Order(5)
    void movesWrapAtTheAntimeridianStayInCoverageAndJoinsReturnToSpawn() throws Exception {
        // 40070 lies near the eastern edge. A step to 40080 is cancelled and alex reappears at
        // -40070 on the other side, longitude -179.97.
        assertTrue(s.run("move alex 40070 70 -14470").contains("alex moved to e500 40070.0 70.0 -14470.0"));
        int mark = s.mark();
        assertTrue(s.run("move alex 40080 70 -14470").contains("alex move cancelled"));
        s.await(mark, "alex moved to e500 -40070.0 70.0 -14470.0");
        assertTrue(s.run("as alex earth coords").contains("longitude -179.97"));
        // 89 N is beyond the data.
        assertEquals("alex move cancelled\n", s.run("move alex -40070 70 -99000"));
        CraftPlayer alex = (CraftPlayer) s.server.getPlayer("alex");
        // Kicking alex and then setting a stored location outside the data lets the next join
        // check where the plugin puts a player whose saved spot is out of coverage.
        onMain(() -> {
            alex.kickPlayer("left");
            alex.setLocation(new Location(s.server.getWorld("e500"), -40070, 70, -99000));
            return null;
        });
        mark = s.mark();
        s.run("join alex op");
        s.await(mark, "alex moved to e500 6954.5 65.0 -6689.5");
    }
}
