/*
 * Runs ordered end-to-end jobs on one ServerFixture that shares a DatasetServer serving a copy of
 * world.data. Test 1 downloads and verifies the pack. It then flips a bit in one tile in both the
 * served and the installed copy, and checks that download and world creation are refused. Test 2
 * relies on that broken state: it checks that a generator import is refused, restores the served
 * copy and downloads again. It then polls the import until the spawn data is ready. Tests 3 and 4
 * use the "gen" world and the op player alex that the earlier steps leave behind. The order of the
 * steps therefore cannot change.
 */
package com.britelor.auronearth;

import com.britelor.datasetstandin.DatasetServer;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static java.nio.file.StandardCopyOption.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 3, 21, 4 and 27 on one server started without world.data, its download pointed at the dataset stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DatasetJobTest {
    /**
     * Static so that every ordered test shares one folder, server and dataset.
     */
    @TempDir static Path dir;
    static DatasetServer dataset;
    static ServerFixture s;
    static Path served, plugin;

    @BeforeAll
    static void start() throws IOException {
        // Serving a copy lets the tests rewrite the served file without touching the fixture's
        // world.data.
        served = Files.copy(ServerFixture.worldData(), dir.resolve("served.data"));
        dataset = DatasetServer.serve(served, 0);
        plugin = Files.createDirectories(dir.resolve("server/plugins/AuronEarth"));
        Files.writeString(plugin.resolve("config.yml"), "dataset:\n  download-url: " + dataset.url() + "\n");
        s = new ServerFixture(dir.resolve("server"), false, true);
    }

    @AfterAll
    static void stop() {
        // The null checks let cleanup run even when start failed part way.
        if (s != null) s.close();
        if (dataset != null) dataset.close();
    }

    // Waits for the end of an asynchronous run started by the line.
    static String run(String line, String end) throws InterruptedException {
        // The mark is taken before the command, so await only scans output that comes after it.
        int mark = s.mark();
        s.run(line);
        return s.await(mark, end);
    }

    // The candidates' line alone: a log line of an earlier step's asynchronous work may print meanwhile.
    static String complete(String line) {
        // Keeps the first line that is only a bracketed list with no capital letters, such as
        // "[1000, 500]". Lines like "[alex] ..." or log lines are dropped. Returns "" if none
        // match.
        return s.run("complete " + line).lines().filter(l -> l.matches("\\[[^A-Z]*]")).findFirst().orElse("");
    }

    @Test @Order(1)
    void downloadVerifiesThenRefusesAChangedTile() throws Exception {
        // No world.data is installed yet, so this run downloads the file.
        String out = run("earth download", "Ready for new worlds.");
        assertTrue(out.contains("Downloading the dataset from " + dataset.url())
                && out.contains("Dataset downloaded and verified."), out);
        // The installed file now exists, so the second run only verifies it and fetches nothing.
        out = run("earth download", "Ready for new worlds.");
        assertTrue(out.contains("Verifying world.data") && out.contains("Dataset verified.")
                && !out.contains("Downloading"), out);

        // Tile 100 changed both where it is served and where it is installed.
        Path changed = plugin.resolve("changed.tmp");
        // Rebuilds the zip entry by entry at compression level 0, changing only the tile 100
        // entry.
        try (ZipFile in = new ZipFile(served.toFile());
             ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(changed))) {
            zip.setLevel(Deflater.NO_COMPRESSION);
            for (ZipEntry entry : Collections.list(in.entries())) {
                byte[] bytes;
                try (InputStream data = in.getInputStream(entry)) { bytes = data.readAllBytes(); }
                // Flips the low bit of the middle byte; for a 40-byte entry that is byte 20. The
                // tile's SHA-256 then no longer matches the index.
                if (entry.getName().equals("tiles/100.aet.gz")) bytes[bytes.length / 2] ^= 1;
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(bytes);
            }
        }
        // The served copy changes too, so the download that follows the failed check also gets the
        // bad tile.
        Files.copy(changed, served, REPLACE_EXISTING);
        Files.move(changed, plugin.resolve("world.data"), REPLACE_EXISTING, ATOMIC_MOVE);
        // Both the installed and the freshly downloaded pack fail, so the run ends without
        // changing any world.
        out = run("earth download", "No new world was changed.");
        assertTrue(out.contains("Installed world.data is invalid (tile 100 SHA-256 mismatch); downloading it again.")
                && out.contains("Dataset unavailable: downloaded file is invalid: tile 100 SHA-256 mismatch."), out);
        out = run("earth create 500 x", "No new world was changed.");
        assertTrue(out.contains("Dataset unavailable: tile 100 SHA-256 mismatch; run /earth download"), out);
        // A refused create must leave no loaded world, no world folder and no leftover .part
        // download file.
        assertNull(s.server.getWorld("x"));
        assertFalse(Files.exists(plugin.resolve("created-worlds/x")));
        try (var files = Files.list(plugin)) {
            assertTrue(files.noneMatch(f -> f.toString().endsWith(".part")));
        }
    }

    @Test @Order(2)
    void generatorByIdIsRefusedUntilVerifiedThenMakesAnEarthWorld() throws Exception {
        // The dataset is still invalid after test 1, so an import that names the generator by id
        // is refused.
        String out = s.run("mv import early normal --generator AuronEarth:500");
        assertTrue(out.contains("Failed: Verify the local dataset first with /earth download"), out);
        assertNull(s.server.getWorld("early"));
        // Restores a good served pack so the next download verifies.
        Files.copy(ServerFixture.worldData(), served, REPLACE_EXISTING);
        run("earth download", "Dataset downloaded and verified. Ready for new worlds.");
        // Refused, with nothing made, until the spawn tiles are loaded off the main thread; then the retry makes it.
        for (int retry = 0; !(out = s.run("mv import gen normal --generator AuronEarth:500")).contains("Imported"); retry++) {
            // Up to 100 polls at 100 ms each, about 10 seconds. Each refusal must say "retry when
            // ready" and must not have created the world.
            assertTrue(retry < 100 && out.contains("retry when ready") && s.server.getWorld("gen") == null, out);
            Thread.sleep(100);
        }
        assertTrue(out.contains("Imported world 'gen' with generator AuronEarth:500."), out);
        assertEquals("EarthGenerator", s.server.getWorld("gen").getGenerator().getClass().getSimpleName());
    }

    @Test @Order(3)
    void infoShowsVersionDatasetWorldAndStyle() throws Exception {
        String console = s.run("earth info");
        for (String line : new String[]{"Version: 1.0.0", "Dataset: Ready (verified)",
                "World: earth (configured default)", "Style: mcstyle"})
            assertTrue(console.contains("AuronEarth » " + line), console);
        s.run("join alex op");
        run("as alex earth tp gen", "Arrived");
        // ServerFixture.near compares the printed coordinates with this latitude and longitude.
        String coords = s.run("as alex earth coords");  // the configured spawn, Cairo
        assertTrue(ServerFixture.near(coords, 30.0444, 31.2357), coords);
        String player = s.run("as alex earth info");
        // A player sees the world they stand in with its scale, instead of the configured default
        // the console reports.
        assertTrue(player.contains("[alex] AuronEarth » World: gen · 1:500")
                && player.contains("[alex] AuronEarth » Style: mcstyle"), player);
    }

    @Test @Order(4)
    void completionOffersWhatEachSenderMayUse() {
        // bob joins without op; alex became an op in test 3.
        s.run("join bob");
        // An op gets all 16 subcommands in alphabetical order. bob, below, gets only the 7 meant
        // for players.
        assertEquals("[cleanup, coords, create, delete, diagnose, download, help, info, map, open, pregen, prepare,"
                + " reload, status, tp, trim]", complete("alex earth "));
        assertEquals("[coords, help, info, map, open, status, tp]", complete("bob earth "));
        assertEquals("[1000, 500]", complete("earth create "));
        assertEquals("[]", complete("bob earth create "));
        String tp = complete("bob earth tp ");
        // Travel targets include named places and Earth worlds, but not the non-Earth "world".
        assertTrue(tp.contains("cairo") && tp.contains("tokyo") && tp.contains("gen") && !tp.contains("world"), tp);
        assertEquals("[tokyo]", complete("bob earth tp to"));
        // Only "gen" is offered for deletion, and after it only the "confirm" word.
        assertEquals("[gen]", complete("earth delete "));
        assertEquals("[confirm]", complete("earth delete gen "));
        assertEquals("[]", complete("bob earth delete "));
    }
}
