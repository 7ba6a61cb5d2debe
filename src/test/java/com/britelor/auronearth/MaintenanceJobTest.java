/*
 * Runs the reload, pregeneration and travel-cleanup jobs in order on one server folder held in
 * static fields. The order matters: the first test saves travel-cleanup.enabled and a
 * pregeneration rate that only take effect on restart. The second test restarts the server,
 * replacing s, and the third relies on tracking being on after that restart. The start hook
 * creates the e500 world once, before any test.
 */
package com.britelor.auronearth;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 15, 17 and 19 on one server folder: reload (enabling travel cleanup for the restart), pregeneration, cleanup. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MaintenanceJobTest {
    /**
     * The folder is static so all three ordered tests and the restarted server share it.
     */
    @TempDir static Path dir;
    /**
     * The pregeneration test replaces this with a restarted server, which later tests and stop
     * then use.
     */
    static ServerFixture s;

    @BeforeAll static void start() throws Exception {
        s = new ServerFixture(dir, true, false);
        // Output is marked before the command so await only searches what the command prints.
        int mark = s.mark();
        s.run("earth create 500 e500");
        s.await(mark, "World e500 created successfully!");
    }
    /**
     * The null check covers a start that failed before s was assigned.
     */
    @AfterAll static void stop() { if (s != null) s.close(); }

    static Path data(String file) { return dir.resolve("plugins/AuronEarth").resolve(file); }

    // Written on a background thread: waits until the file shows the text.
    static String awaitFile(Path file, String text) throws Exception {
        // Retries up to 100 times at 50 ms, about five seconds, before failing with the file's
        // content.
        for (int i = 0; i < 100 && !(Files.isRegularFile(file) && Files.readString(file).contains(text)); i++) Thread.sleep(50);
        String content = Files.readString(file);
        assertTrue(content.contains(text), content);
        return content;
    }

    @Test @Order(1)
    void reloadAddsMissingSettingsAndKeepsRestartOnlyOnesForTheRestart() throws Exception {
        Path config = data("config.yml");
        // Drops spawn-radius-chunks so reload must add it back, switches "enabled: false" to true,
        // and appends a pregeneration rate.
        String edited = Files.readString(config).replace("  spawn-radius-chunks: 1\n", "")
                .replace("  enabled: false", "  enabled: true") + "pregeneration:\n  chunks-per-second: 20.0\n";
        Files.writeString(config, edited);
        String out = s.run("earth reload");
        // Exactly one setting was missing, the removed spawn-radius-chunks.
        assertTrue(out.contains("AuronEarth config updated from installed version 1.0.0: added 1 missing settings"), out);
        assertTrue(out.contains("Saved for next server restart: pregeneration.chunks-per-second, travel-cleanup.enabled."), out);
        assertTrue(out.contains("Full config saved. Previous file: plugins/AuronEarth/config.yml.bak"), out);
        // The .bak file holds the edited text as written, before reload filled it in.
        assertEquals(edited, Files.readString(data("config.yml.bak")));
        String saved = Files.readString(config);
        assertTrue(saved.contains("spawn-radius-chunks: 1") && saved.contains("  enabled: true")
                && saved.contains("chunks-per-second: 20.0"), saved);
        // Travel cleanup stays off until the restart, even though the saved config enables it.
        assertTrue(s.run("earth cleanup status").contains("Travel cleanup disabled"));
    }

    @Test @Order(2)
    void pregenerationReportsProgressKeepsItsCheckpointAndComesBackPaused() throws Exception {
        Path checkpoint = data("pregeneration.properties");
        // Pregeneration rejects a world that is not open as Earth, a radius of 128 (valid range
        // 0..127) and a radius of 40, which exceeds max-chunks.
        assertTrue(s.run("earth pregen start world 2").contains("Pregeneration: Open that Earth world first"));
        assertTrue(s.run("earth pregen start e500 128").contains("Radius must be 0..127 chunks"));
        assertTrue(s.run("earth pregen start e500 40").contains("Region exceeds pregeneration.max-chunks"));
        // A radius of 2 covers (2 * 2 + 1)^2 = 25 chunks.
        assertTrue(s.run("earth pregen start e500 2").contains("Pregeneration e500: RUNNING 0% (0/25 checked"));
        // Only one job may run; a second start is refused until the first is paused or cancelled.
        assertTrue(s.run("earth pregen start e500 2").contains("Pause/resume or cancel the current job before starting another"));
        assertTrue(s.run("earth pregen status e500").contains("Pregeneration e500: RUNNING"));
        assertTrue(s.run("earth pregen pause e500").contains("Pregeneration e500: PAUSED"));
        // The checkpoint is written on a background thread, so the test waits for it.
        awaitFile(checkpoint, "state=PAUSED");
        assertTrue(s.run("earth pregen resume e500").contains("Pregeneration e500: RUNNING"));
        assertTrue(s.run("earth pregen cancel e500").contains("CANCELLED"));
        awaitFile(checkpoint, "state=CANCELLED");
        while (s.run("earth pregen status e500").contains("one request in progress")) Thread.sleep(50);
        // A new job starts only after the cancelled one's last request has finished.
        assertTrue(s.run("earth pregen start e500 2").contains("Pregeneration e500: RUNNING"));
        awaitFile(checkpoint, "state=RUNNING");
        // Closing the server pauses the job and writes a PAUSED checkpoint.
        s.close();
        // Stopping pauses the job; a checkpoint still RUNNING (a crash) comes back paused as well.
        Files.writeString(checkpoint, awaitFile(checkpoint, "state=PAUSED").replace("state=PAUSED", "state=RUNNING"));
        // The dataset copied at first start is still in the folder, so it is not copied again.
        s = new ServerFixture(dir, false, false);
        // A new server has fresh output, so waiting starts from mark 0.
        s.await(0, "Pregeneration checkpoint kept paused: e500 ");
        s.await(0, "Exact geographic biome adapter enabled for e500");
        assertTrue(s.run("earth pregen status e500").contains("Pregeneration e500: PAUSED"));
        int mark = s.mark();
        s.run("earth pregen resume e500");
        // Resuming checks all 25 chunks; the faster rate saved in the first test is now in effect.
        s.await(mark, "Pregeneration e500: COMPLETE 100% (25/25 checked, 25 ready, 0 outside coverage)");
        String saved = awaitFile(checkpoint, "state=COMPLETE");
        // next=25 shows the checkpoint cursor past the last chunk.
        assertTrue(saved.contains("next=25") && saved.contains("world=e500"), saved);
        assertTrue(s.run("earth pregen resume e500").contains("This region is already complete"));
    }

    @Test @Order(3)
    void travelCleanupIndexesWalkedChunksAndWritesItsReports() throws Exception {
        s.run("join alex op");
        int mark = s.mark();
        s.run("as alex earth tp cairo e500");
        s.await(mark, "Arrived");
        // alex walks to x = 6970, 6990 and 7010 at z = -6689.
        for (int x = 6970; x <= 7010; x += 20) s.run("move alex " + x + " 70 -6689");
        // Indexed: the chunks loaded since the restart (pregeneration's too) and those walked into.
        Matcher status = Pattern.compile("Travel cleanup tracking; index=(\\d+)/8192; healthy=true").matcher(s.run("earth cleanup status"));
        // Group 1 is the number of indexed chunks, reused below to check the preview counts.
        assertTrue(status.find());
        // The console is in no world, so protection is refused.
        assertTrue(s.run("earth cleanup protect").contains("Use this in an Earth world."));
        assertTrue(s.run("as alex earth cleanup protect").contains("Current chunk explicitly protected."));
        assertTrue(s.run("as alex earth cleanup unprotect").contains("Only your explicit protection was removed."));
        mark = s.mark();
        s.run("earth cleanup preview");
        // Every indexed chunk is held as near-player, so the count equals the index size.
        assertTrue(s.await(mark, "Preview only.").contains("Review counts={near-player=" + status.group(1) + "}"));
        String preview = Files.readString(data("travel-cleanup/preview.csv"));
        // Block x 7010 >> 4 = 438 and z -6689 >> 4 = -419 give the chunk alex stands in.
        assertTrue(preview.contains("e500,438,-419,1,"), preview);
        mark = s.mark();
        s.run("earth cleanup run");
        s.await(mark, "Offline compaction instructions prepared");
        // The instructions name the compaction tool and the world's dimension folder.
        assertTrue(Files.readString(data("travel-cleanup/offline-maintenance.txt"))
                .contains("com.britelor.auronearth.ChunkTrimTool compact \"" + dir.resolve("world/dimensions/minecraft/e500")));
    }
}
