package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TileIndexTest {
    @TempDir Path folder;

    private String open(String index, boolean europe) throws Exception {
        Path dir = Files.createTempDirectory(folder, "index");
        Files.writeString(dir.resolve("index.properties"), index);
        try (TileData ignored = new TileData(dir, dir.resolve("absent.zip"), null, 32L << 20, 1, () -> false, europe, false)) {
            return "accepted";
        } catch (IOException e) {
            return e.getMessage();
        }
    }

    private String bundled(String name) throws IOException {
        try (var in = getClass().getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }

    /** The bundled indexes pass TileData's index checks; another release, a missing tile or an empty tile is refused. */
    @Test
    void bundledIndexesPassAndDamagedOnesAreRefused() throws Exception {
        String middleEast = bundled("/tile-index.properties");
        assertEquals("accepted", open(middleEast, false));
        assertEquals("accepted", open(bundled("/europe-index.properties"), true));
        assertEquals("Wrong geographic tile index version", open(middleEast, true));
        assertEquals("Incomplete tile index: 7", open(middleEast.replaceFirst("\n7=[^\n]*", ""), false));
        assertEquals("Invalid tile length", open(middleEast.replaceFirst("(\n7=[a-f0-9]{64}),1", "$1,0"), false));
    }
}
