/*
 * Checks that a generation update moves the plugin lock, the world-folder lock and the world
 * settings together. It only starts when both locks hold the expected old signature and no journal
 * is pending, and it leaves the region and level data as they were. apply saves the old lock and
 * settings in a backup folder and removes its pending.properties journal when done. recover uses
 * that journal to finish an interrupted update or roll it back, depending on whether the backup's
 * next.lock still exists. names accepts only null or a list of plain world-name strings.
 */
package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenerationUpdatesTest {
    @TempDir Path temp;

    private Path plugin, world;

    /**
     * Builds a world with both locks, a settings file, and region and level.dat bytes that no
     * update may touch.
     */
    private void world(String signature, String settings) throws IOException {
        plugin = temp.resolve("plugins/AuronEarth");
        world = temp.resolve("w1");
        Files.createDirectories(plugin.resolve("worlds"));
        Files.createDirectories(plugin.resolve("world-settings"));
        Files.createDirectories(world.resolve("region"));
        Files.writeString(plugin.resolve("worlds/w1.lock"), signature);
        Files.writeString(world.resolve("auronearth-generation.lock"), signature);
        Files.writeString(plugin.resolve("world-settings/w1.yml"), settings);
        Files.write(world.resolve("region/r.0.0.mca"), new byte[]{1, 2, 3});
        Files.write(world.resolve("level.dat"), new byte[]{4, 5});
    }

    private void assertState(String signature, String settings) throws IOException {
        assertEquals(signature, Files.readString(plugin.resolve("worlds/w1.lock")));
        assertEquals(signature, Files.readString(world.resolve("auronearth-generation.lock")));
        assertEquals(settings, Files.readString(plugin.resolve("world-settings/w1.yml")));
    }

    private Path backup() throws IOException {
        // Returns the first backup directory; callers run one apply first so exactly that one is
        // found.
        try (Stream<Path> entries = Files.list(GenerationUpdates.folder(plugin, "w1"))) {
            return entries.filter(Files::isDirectory).findFirst().orElseThrow();
        }
    }

    @Test
    void applyMovesBothLocksAndSettingsOnlyFromTheSavedSignature() throws IOException {
        world("old|universal", "a: 1\n");
        // true means something changed.
        assertTrue(GenerationUpdates.apply(plugin, world, "w1", "old|universal", "new|universal", "b: 2\n"));
        assertState("new|universal", "b: 2\n");
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(world.resolve("region/r.0.0.mca")));
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(world.resolve("level.dat")));
        assertFalse(Files.exists(GenerationUpdates.folder(plugin, "w1").resolve("pending.properties")));
        // The backup keeps the previous lock as world.lock and the previous settings as
        // settings.yml.
        assertEquals("old|universal", Files.readString(backup().resolve("world.lock")));
        assertEquals("a: 1\n", Files.readString(backup().resolve("settings.yml")));
        // Already current: nothing to do.
        assertFalse(GenerationUpdates.apply(plugin, world, "w1", "new|universal", "new|universal", "b: 2\n"));
        // Locks that no longer hold the original, or that disagree, are refused untouched.
        assertThrows(IOException.class, () -> GenerationUpdates.apply(plugin, world, "w1",
                "old|universal", "other|universal", "c: 3\n"));
        // The world-folder lock now disagrees with the plugin lock, so the update is refused.
        Files.writeString(world.resolve("auronearth-generation.lock"), "edited");
        assertThrows(IOException.class, () -> GenerationUpdates.apply(plugin, world, "w1",
                "new|universal", "other|universal", "c: 3\n"));
        // After both refusals the plugin lock and settings still hold the last applied update.
        assertEquals("new|universal", Files.readString(plugin.resolve("worlds/w1.lock")));
        assertEquals("b: 2\n", Files.readString(plugin.resolve("world-settings/w1.yml")));
    }

    @Test
    void recoverFinishesAnInterruptedUpdateOrRollsItBack() throws IOException {
        world("old|universal", "a: 1\n");
        // With no journal there is nothing to recover.
        assertFalse(GenerationUpdates.recover(plugin, world, "w1"));
        GenerationUpdates.apply(plugin, world, "w1", "old|universal", "new|universal", "b: 2\n");
        Path pending = GenerationUpdates.folder(plugin, "w1").resolve("pending.properties");
        // The journal names the backup folder and records that a settings file existed before the
        // update.
        String journal = "backup=" + backup().getFileName() + "\nsettings-existed=true\n";
        // Interrupted after the settings and the plugin lock: the world folder lock is still old.
        Files.writeString(world.resolve("auronearth-generation.lock"), "old|universal");
        // Restoring the journal recreates the state left by an update that stopped midway.
        Files.writeString(pending, journal);
        // apply refuses while a journal is pending, so recovery must run first.
        assertThrows(IOException.class, () -> GenerationUpdates.apply(plugin, world, "w1",
                "new|universal", "x|universal", "x: 0\n"));
        // The backup's next.lock is still present, so recover completes the update and clears the
        // journal.
        assertTrue(GenerationUpdates.recover(plugin, world, "w1"));
        assertState("new|universal", "b: 2\n");
        assertFalse(Files.exists(pending));
        // Interrupted before the new files were complete: the backup is restored.
        Files.delete(backup().resolve("next.lock"));
        Files.writeString(pending, journal);
        assertTrue(GenerationUpdates.recover(plugin, world, "w1"));
        assertState("old|universal", "a: 1\n");
        assertFalse(Files.exists(pending));
    }

    @Test
    void namesAcceptOnlyAListOfWorldNames() {
        // Both null and an empty list mean no world names.
        assertEquals(Set.of(), GenerationUpdates.names(null));
        assertEquals(Set.of(), GenerationUpdates.names(List.of()));
        assertEquals(Set.of("e500", "big_world-2"), GenerationUpdates.names(List.of("e500", "big_world-2")));
        // A bare string, a name with a space and a non-string element are each rejected.
        assertThrows(IllegalArgumentException.class, () -> GenerationUpdates.names("e500"));
        assertThrows(IllegalArgumentException.class, () -> GenerationUpdates.names(List.of("bad name")));
        assertThrows(IllegalArgumentException.class, () -> GenerationUpdates.names(List.of(5)));
    }
}
