package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DataFilesTest {
    @TempDir Path folder;

    @Test
    void looseFileFirstThenInstalledPack() throws Exception {
        Path data = folder.resolve("regional-biomes");
        // world.data sits beside the data folder, and its entry is prefixed by the folder name
        // "regional-biomes".
        try (OutputStream file = Files.newOutputStream(folder.resolve("world.data"));
             ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("regional-biomes/index.properties"));
            zip.write("packed".getBytes());
        }
        assertEquals("packed", new String(DataFiles.read(data, "index.properties")));
        // The loose copy is created only after the packed read has passed, so the second read
        // shows the loose file winning over the pack.
        Files.createDirectories(data);
        Files.writeString(data.resolve("index.properties"), "loose");
        assertEquals("loose", new String(DataFiles.read(data, "index.properties")));
        var missing = assertThrows(IOException.class, () -> DataFiles.read(data, "middle-east-biomes-v1.aeb.gz"));
        // The message must carry the pack-relative path, not only the bare file name.
        assertTrue(missing.getMessage().contains("regional-biomes/middle-east-biomes-v1.aeb.gz"), missing.getMessage());
    }
}
