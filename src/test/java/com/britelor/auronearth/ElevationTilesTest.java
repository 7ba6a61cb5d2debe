/*
 * Checks that a zipped elevation pack gives bilinear heights and counts a fallback for each lookup
 * it cannot answer from a sample. It also checks that a tile whose bytes fail the index checksum
 * is rejected and drops the tile style from the world signature. The helper writes one gzip tile
 * (four header ints, then nine shorts) and hashes it before any corruption. It then stores the
 * tile in a zip next to an index line giving its id, hash and length. A second test covers how the
 * resolution setting and a saved world signature decide whether tiles are used.
 */
package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ElevationTilesTest {
    @TempDir Path folder;

    /** One 3x3 tile over the 5-degree cell north-west of Cairo's (25..30N, 30..35E); its south-east sample is missing. */
    private Path pack(boolean corruptTile) throws Exception {
        int id = TileData.tileId(27.5, 32.5);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(raw))) {
            // The header is a magic int, then the tile id split into id % 72 and id / 72, then the
            // side length 3 that the nine samples below fill.
            out.writeInt(0x41454531); out.writeInt(id % 72); out.writeInt(id / 72); out.writeInt(3);
            // Samples start at the north-west corner; the ninth, Short.MIN_VALUE, is the missing
            // south-east sample that forces a fallback.
            for (short h : new short[]{100, 200, 300, 400, 500, 600, 700, 800, Short.MIN_VALUE}) out.writeShort(h);
        }
        byte[] tile = raw.toByteArray();
        // The hash is taken before corruption, so the index keeps the true checksum and the
        // flipped byte below causes the mismatch.
        String sha = HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(tile));
        if (corruptTile) tile[tile.length - 1] ^= 1;
        Path zip = folder.resolve(corruptTile ? "bad.zip" : "good.zip");
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
            out.putNextEntry(new ZipEntry("elevation/index.properties"));
            // Each index entry reads id=sha256,length, after the version and tile-count lines.
            out.write(("version=elevation-v1\ntiles=1\n" + id + "=" + sha + "," + tile.length + "\n").getBytes());
            out.putNextEntry(new ZipEntry("elevation/tiles/" + id + ".aee.gz"));
            out.write(tile);
        }
        return zip;
    }

    @Test
    void readsSamplesAndCountsFallbacks() throws Exception {
        AtomicBoolean main = new AtomicBoolean(true);
        try (ElevationTiles tiles = new ElevationTiles(pack(false), 1 << 20, main::get, true)) {
            assertTrue(tiles.worldSignature().startsWith("|elevation-v1|adaptive500-v1|"));
            // The main thread never waits: the first lookup starts the load and refuses.
            assertThrows(IllegalStateException.class, () -> tiles.height(30, 30, -1));
            // Polls up to 200 times at 10 ms, about two seconds, until the background load reports
            // memory in use.
            for (int i = 0; i < 200 && tiles.memoryBytes() == 0; i++) Thread.sleep(10);
            assertEquals(100, tiles.height(30, 30, -1), 1e-9);          // north-west corner
            main.set(false);
            // With samples 2.5 degrees apart, 28.75 and 31.25 sit midway in the north-west quad,
            // so the height is (100+200+400+500)/4 = 300.
            assertEquals(300, tiles.height(28.75, 31.25, -1), 1e-9);    // bilinear between 100,200,400,500
            assertEquals(0, tiles.fallbackLookups.sum());
            // This point's quad includes the missing sample, so the caller's fallback -7 comes
            // back and is counted.
            assertEquals(-7, tiles.height(25.5, 34.5, -7), 1e-9);       // next to the missing sample
            assertEquals(42, tiles.height(50, 10, 42), 1e-9);           // no tile in the pack
            // One fallback came from the missing sample and one from the tile absent at 50, 10.
            assertEquals(2, tiles.fallbackLookups.sum());
            tiles.releaseCachedTiles();
            assertEquals(0, tiles.memoryBytes());
        }
        // The supplier reports the caller as off the main thread, so the lookup below waits for
        // the load and surfaces its failure.
        try (ElevationTiles bad = new ElevationTiles(pack(true), 1 << 20, () -> false)) {
            var error = assertThrows(RuntimeException.class, () -> bad.height(27.5, 32.5, 0));
            assertTrue(error.getCause().getMessage().contains("checksum mismatch"), error.getCause().getMessage());
            // A pack that failed verification no longer contributes its adaptive style to the
            // signature.
            assertFalse(bad.worldSignature().contains("adaptive500"));
        }
    }

    @Test
    void modeAndRequest() {
        YamlConfiguration config = new YamlConfiguration();
        // A null saved signature stands for a new world, which follows the setting; the setting
        // defaults to auto.
        assertTrue(ElevationTiles.requested(config, null));                       // auto by default
        config.set("terrain.elevation.resolution", "standard");
        assertFalse(ElevationTiles.requested(config, null));
        // A saved signature holding elevation-v1 keeps tiles on even though the setting now says
        // standard.
        assertTrue(ElevationTiles.requested(config, "a|elevation-v1|b"));         // a saved world keeps its pin
        assertFalse(ElevationTiles.requested(config, "a|standard-data-v1|b"));
        config.set("terrain.elevation.resolution", "ultra");
        assertThrows(IllegalArgumentException.class, () -> ElevationTiles.mode(config));
    }
}
