/*
 * Starts fresh servers, each in its own temp folder. Without the dataset the plugin still starts,
 * reports the data missing and writes the bundled config.yml byte for byte. With the dataset, help
 * lists create commands for the console and operators but only teleport commands for plain
 * players.
 */
package com.britelor.auronearth;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Jobs 1 and 2: start-up with and without the dataset, and the help menu each sender may use. */
class StartupJobTest {
    @Test
    void startsWithoutDataAndShowsTheMissingNotice(@TempDir Path dir) throws Exception {
        try (ServerFixture s = new ServerFixture(dir, false, false)) {
            assertTrue(s.server.output().contains("AuronEarth » Version: 1.0.0"));
            String info = s.run("earth info");
            assertTrue(info.contains("Dataset: Missing"), info);
            assertTrue(info.contains("Official dataset download"), info);
            Path config = dir.resolve("plugins/AuronEarth/config.yml");
            try (var bundled = AuronEarthPlugin.class.getResourceAsStream("/config.yml")) {
                // The config written on first start is the bundled resource, unchanged.
                assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(config));
            }
        }
    }

    @Test
    void helpListsTheCommandsEachSenderMayUse(@TempDir Path dir) throws Exception {
        try (ServerFixture s = new ServerFixture(dir, true, false)) {
            assertTrue(s.server.output().contains("Geographic tile cache ready"));
            // A bare earth command prints the same text as earth help.
            assertEquals(s.run("earth"), s.run("earth help"));
            assertTrue(s.run("earth help").contains("/earth create 500"));
            s.run("join alex op");
            s.run("join bob");
            // Output from a player sender is prefixed with the player's name.
            assertTrue(s.run("as alex earth help").contains("[alex] AuronEarth » /earth create 500"));
            String plain = s.run("as bob earth help");
            assertTrue(plain.contains("/earth tp earth") && !plain.contains("/earth create"), plain);
        }
    }
}
