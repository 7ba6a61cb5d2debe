/*
 * Checks DatasetDownload.verify against zip packs built by pack. Each pack has a base index
 * listing 2592 tiles with their digest and length, the tile entries themselves, and a biome atlas.
 * It also has one-byte regional and, optionally, organic biome entries. A full pack passes. A pack
 * without the organic entries fails with a message starting "organic-biomes/". A file that is not
 * a zip also fails.
 */
package com.britelor.auronearth;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatasetDownloadTest {
    @TempDir Path folder;

    /** A minimal pack: 2592 listed tiles (contents are only hashed here), an atlas of 1-byte records, biome data. */
    private Path pack(String name, boolean organic) throws Exception {
        // Each index line has the form "t=digest,length". EgyptMountainData.sha computes the
        // digest of the tile bytes written below.
        StringBuilder index = new StringBuilder("tiles=2592\n");
        byte[][] tiles = new byte[2592][];
        for (int t = 0; t < 2592; t++) {
            tiles[t] = ("tile " + t).getBytes();
            index.append(t).append('=').append(EgyptMountainData.sha(tiles[t])).append(',').append(tiles[t].length).append('\n');
        }
        ByteArrayOutputStream atlas = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(atlas)) {
            // The atlas starts with a header int and the tile count, then one record per tile: an
            // int 1 followed by a single zero byte.
            out.writeInt(1195526449); out.writeInt(2592);
            for (int t = 0; t < 2592; t++) { out.writeInt(1); out.writeByte(0); }
        }
        Path zip = folder.resolve(name);
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
            out.putNextEntry(new ZipEntry("base-index.properties"));
            out.write(index.toString().getBytes());
            for (int t = 0; t < 2592; t++) {
                out.putNextEntry(new ZipEntry("tiles/" + t + ".aet.gz"));
                out.write(tiles[t]);
            }
            out.putNextEntry(new ZipEntry("biomes/global-v1.bin"));
            out.write(atlas.toByteArray());
            for (String entry : new String[]{"regional-biomes/index.properties", "regional-biomes/middle-east-biomes-v1.aeb.gz",
                    "organic-biomes/index.properties", "organic-biomes/middle-east-organic-biomes-v1.aeb.gz"}) {
                // With organic false, only the two organic entries are left out, so the partial
                // pack differs from the good one in that part alone.
                if (!organic && entry.startsWith("organic")) continue;
                out.putNextEntry(new ZipEntry(entry));
                out.write(1);
            }
        }
        return zip;
    }

    @Test
    void verificationAcceptsIntactPackAndNamesMissingParts() throws Exception {
        DatasetDownload.verify(pack("good.data", true));
        var organic = assertThrows(IOException.class, () -> DatasetDownload.verify(pack("partial.data", false)));
        assertTrue(organic.getMessage().startsWith("organic-biomes/"), organic.getMessage());
        // Mimics an HTML page saved in place of the dataset.
        Path notZip = Files.writeString(folder.resolve("html.data"), "<html>");
        assertThrows(IOException.class, () -> DatasetDownload.verify(notZip));
    }
}
