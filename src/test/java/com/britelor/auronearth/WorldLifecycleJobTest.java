/*
 * Follows Earth worlds from creation to deletion and offline trimming in one server folder with
 * Multiverse-Core. Each ordered test builds on the worlds and files the previous one left. The
 * folder is reached through a symbolic link. Helpers resolve plugin data files and dimension
 * folders under it, check that a loaded world uses the plugin's EarthGenerator, and read
 * Multiverse's worlds.yml. The second test restarts the server and the fourth closes it. After
 * that close, tool runs ChunkTrimTool in a separate JVM against the stopped world.
 */
package com.britelor.auronearth;

import org.bukkit.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 6, 11, 16, 20, 22 and 28 on one server folder with Multiverse-Core installed: a world's whole life. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WorldLifecycleJobTest {
    @TempDir static Path temp;
    static Path dir;
    static ServerFixture s;
    /**
     * The seed is recorded at creation and compared after the restart, to show the world was
     * reloaded rather than regenerated.
     */
    static long cairoSeed;

    // The server folder is reached through a link, as hosts often mount it.
    @BeforeAll static void start() throws Exception {
        // createSymbolicLink returns the link path, so dir is the link and every path the server
        // uses goes through it.
        dir = Files.createSymbolicLink(temp.resolve("server"), Files.createDirectories(temp.resolve("files")));
        s = new ServerFixture(dir, true, true);
    }
    @AfterAll static void stop() { if (s != null) s.close(); }

    static Path data(String file) { return dir.resolve("plugins/AuronEarth").resolve(file); }
    static Path dimension(String world) { return dir.resolve("world/dimensions/minecraft").resolve(world); }
    // The plugin's own class loader holds its EarthGenerator class.
    static boolean earth(String world) {
        World loaded = s.server.getWorld(world);
        // A world that is not loaded gives false rather than a NullPointerException.
        return loaded != null && loaded.getGenerator().getClass().getName().equals(EarthGenerator.class.getName());
    }
    static String mvWorlds() throws Exception { return Files.readString(dir.resolve("plugins/Multiverse-Core/worlds.yml")); }

    @Test @Order(1)
    void createReadyInstallsThePreparedCairoPresetOnce() throws Exception {
        int mark = s.mark();
        s.run("earth create ready Cairo1");
        // A mixed-case name is refused with the naming rule.
        s.await(mark, "Prepared world names use lowercase letters, numbers, _ or -");
        mark = s.mark();
        s.run("earth create ready cairo1");
        String out = s.await(mark, "World cairo1 created successfully! Registered with Multiverse.");
        assertTrue(out.contains("Stage 2/4: installing verified spawn chunks"), out);
        assertTrue(Files.isRegularFile(dimension("cairo1").resolve("level.dat")));
        assertTrue(Files.isDirectory(dimension("cairo1").resolve("region")));
        for (String file : new String[]{"world-settings/cairo1.yml", "worlds/cairo1.lock", "created-worlds/cairo1"})
            assertTrue(Files.isRegularFile(data(file)), file);
        // The lock in plugin data must match, byte for byte, the copy written into the world's
        // root folder.
        assertEquals(Files.readString(data("worlds/cairo1.lock")),
                Files.readString(dir.resolve("cairo1/auronearth-generation.lock")));
        assertTrue(earth("cairo1"));
        cairoSeed = s.server.getWorld("cairo1").getSeed();
        assertTrue(mvWorlds().contains("cairo1"));
        // The prepared spawn installs only once, so a second ready create is refused and points to
        // cairo1.
        assertTrue(s.run("earth create ready other")
                .contains("AuronEarth » Prepared spawn already installed as cairo1; use /earth open cairo1\n"));
    }

    @Test @Order(2)
    void savedWorldsComeBackAfterARestartOrWhenOpened() throws Exception {
        int mark = s.mark();
        s.run("earth create 1000 e1000");
        s.await(mark, "World e1000 created successfully!");
        mark = s.mark();
        s.run("earth create 1000 mv1000");
        s.await(mark, "World mv1000 created successfully!");
        long seed = s.server.getWorld("e1000").getSeed();
        Path config = data("config.yml");
        // Listing cairo1 under worlds makes it load on restart; e1000 is not listed and stays
        // unloaded.
        Files.writeString(config, Files.readString(config).replace("  worlds: []", "  worlds: [cairo1]"));
        // restart hands back a new fixture, and reassigning s lets stop() close that one.
        s = ServerFixture.restart(s);
        // Offset 0 searches the new server's output from its start.
        s.await(0, "World cairo1 created successfully!");
        assertEquals(cairoSeed, s.server.getWorld("cairo1").getSeed());
        assertTrue(earth("cairo1"));
        assertNull(s.server.getWorld("e1000"));
        // A saved world loaded by generator name with an empty id ("AuronEarth:") keeps its own scale.
        String out = s.run("mv import mv1000 normal --generator AuronEarth:");
        assertTrue(out.contains("Imported world 'mv1000' with generator AuronEarth:."), out);
        assertTrue(earth("mv1000"));
        assertTrue(s.run("earth open nosuch").contains("AuronEarth » No saved AuronEarth world named nosuch\n"));
        mark = s.mark();
        while (s.run("earth open e1000").contains("Another Earth world is loading. Retry when it finishes.")) Thread.sleep(100);
        s.await(mark, "Opened Earth world e1000");
        // Opening the saved world gives back the seed it had before the restart.
        assertEquals(seed, s.server.getWorld("e1000").getSeed());
        assertTrue(earth("e1000"));
    }

    @Test @Order(3)
    void deleteAsksForConfirmationThenErasesTheWorld() throws Exception {
        int mark = s.mark();
        s.run("earth prepare e1000");  // its creation skipped the spawn, so Multiverse registers it now
        s.await(mark, "Registered with Multiverse.");
        assertTrue(mvWorlds().contains("e1000"));
        // The refusals are, in turn: a main world, a folder with no verification, and confirm
        // without a prior review. Only then does the review prompt appear.
        assertTrue(s.run("earth delete world").contains("Delete refused: The server's main worlds cannot be deleted"));
        Files.createDirectories(dir.resolve("plain"));
        assertTrue(s.run("earth delete plain").contains("Delete refused: Refused: this is not a verified AuronEarth world"));
        assertTrue(s.run("earth delete e1000 confirm").contains("First run /earth delete e1000 to review the deletion"));
        assertTrue(s.run("earth delete e1000").contains("Within 60 seconds run: /earth delete e1000 confirm"));
        mark = s.mark();
        String out = s.run("earth delete e1000 confirm");
        int removed = out.indexOf("Removed world 'e1000' from Multiverse.");
        // The Multiverse removal must be reported, and before deletion starts.
        assertTrue(removed >= 0 && removed < out.indexOf("Deleting e1000..."), out);
        s.await(mark, "Deleted Earth world e1000. Shared Earth data and other worlds were kept.");
        assertNull(s.server.getWorld("e1000"));
        assertFalse(mvWorlds().contains("e1000"));
        // The world's folders and each of its plugin records must all be gone.
        for (Path gone : new Path[]{dimension("e1000"), dir.resolve("e1000"), data("worlds/e1000.lock"),
                data("created-worlds/e1000"), data("world-settings/e1000.yml")})
            assertFalse(Files.exists(gone), gone.toString());
    }

    @Test @Order(4)
    void stopKeepsDataForLoadedWorldsAndTheOfflineToolTrimsTheirRegions() throws Exception {
        String world = dimension("cairo1").toRealPath().toString();  // the offline tool refuses linked paths
        assertTrue(s.run("top cairo1 0 0").startsWith("top cairo1 0 0: y="));  // a new, tracked chunk
        s.run("join alex");
        int mark = s.mark();
        s.run("as alex earth tp cairo1");
        s.await(mark, "[alex] Arrived");
        s.run("place alex STONE");  // a prepared chunk changed: saved again in new sectors, its old ones left free
        // While the server runs, scan refuses and exits with status 1.
        assertTrue(tool(1, "scan", world).contains("World is in use; fully stop Paper first"));
        mark = s.mark();
        s.close();
        // The output after the mark is the shutdown log, which must contain no warning or error
        // words.
        String out = s.server.output().substring(mark);
        assertTrue(out.contains("Keeping bounded geographic caches available to loaded Earth worlds"), out);
        // (?s) lets the dot match newlines, so the pattern spans the whole log.
        assertFalse(out.matches("(?s).*(Exception|SEVERE|ERROR|WARN).*"), out);
        // An age of 0 makes the chunk tracked moments ago old enough. The scan must list chunk 0,0
        // as the single eligible candidate, remove nothing, and keep others as not-tracked-new.
        out = tool(0, "scan", world, "--minimum-age-hours=0");
        assertTrue(out.contains("candidate chunk=0,0\n") && out.contains(" eligible=1 removed=0 "), out);
        assertTrue(out.contains("kept={not-tracked-new="), out);
        // Region coordinates are chunk coordinates divided by 32, so r.13.-14 covers chunks x 416
        // to 447 and z -448 to -417.
        Path region = dimension("cairo1").resolve("region/r.13.-14.mca"), backups = dir.resolve("backups");
        // The digest taken before compacting lets restore be checked for byte-exact output.
        String before = ChunkTrimTool.sha(region);
        long size = Files.size(region);
        // Compacting packs the records, so the free sectors left by the re-saved chunk shrink the
        // file; a backup zip goes to backups.
        out = tool(0, "compact", world, "--backup=" + backups, "--confirm");
        assertTrue(out.contains("COMPACT r.13.-14.mca retained every record"), out);
        assertTrue(Files.size(region) < size, out);
        Path zip;
        // orElseThrow fails the test if compact wrote no zip.
        try (var files = Files.list(backups)) { zip = files.filter(f -> f.toString().endsWith(".zip")).findFirst().orElseThrow(); }
        assertTrue(tool(0, "restore", world, zip.toString(), "--confirm").contains("RESTORED original region files"));
        assertEquals(before, ChunkTrimTool.sha(region));
    }

    // The offline tool as offline-maintenance.txt tells an operator to run it, from the plugins folder:
    // java -cp AuronEarth-v0.2.5-combined-dev.45-travel.1.jar com.britelor.auronearth.ChunkTrimTool …
    static String tool(int exit, String... args) throws Exception {
        // Runs the tool in a fresh JVM, from the same Java home, with only the plugin jar on the
        // classpath, so nothing from the server process is shared.
        var command = new java.util.ArrayList<>(java.util.List.of(Path.of(System.getProperty("java.home"), "bin/java").toString(),
                "-cp", ServerFixture.JAR, ChunkTrimTool.class.getName()));
        command.addAll(java.util.List.of(args));
        // The working folder is plugins, where the jar path is resolved, and stderr is merged into
        // the captured text.
        Process process = new ProcessBuilder(command).directory(dir.resolve("plugins").toFile()).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes());
        // readAllBytes returns at end of stream, before waitFor. The exit status is compared, and
        // the output is shown on failure.
        assertEquals(exit, process.waitFor(), out);
        return out;
    }
}
