/*
 * Validates a prepared starter area stored in the world.data zip and copies its region files into
 * a new staging folder. stage reads manifest.properties under PREFIX and checks its format fields.
 * It then checks the base index checksum and reads settings and profile. Next it validates the
 * comma-separated file list, every declared size and the spawn values, and only then writes each
 * file after its own SHA-256 check. nativeFolder separately walks up from a start path, staying
 * inside a root, to the folder holding level.dat and returns a named dimension folder beneath it.
 * All archive reads go through read, which bounds and verifies sizes.
 */
package com.britelor.auronearth;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class PreparedSpawn {
    /**
     * Every archive entry read here sits under this prefix, except base-index.properties at the
     * archive root.
     */
    static final String PREFIX = "starter/500/";
    /**
     * folder is the temporary directory holding the written files; settings and profile are
     * decoded as UTF-8.
     */
    record Staged(Path folder, String settings, String profile, long seed, int x, int y, int z) {}

    // Walks up from start (staying inside root) to the folder holding the main level.dat.
    static Path nativeFolder(Path root, Path start, String name) throws IOException {
        // The name is 1 to 40 lowercase letters, digits, underscores or hyphens, so it cannot hold
        // a separator or "..", and the result stays under dimensions/minecraft.
        if (!name.matches("[a-z0-9_-]{1,40}")) throw new IOException("Invalid prepared world name");
        Path top = root.toAbsolutePath().normalize();
        // Returns the nearest match. For example, start root/a/b with level.dat in root/a gives
        // root/a/dimensions/minecraft/name. The loop ends once d leaves top or getParent returns
        // null, so a start outside root falls straight through to the exception.
        for (Path d = start.toAbsolutePath().normalize(); d != null && d.startsWith(top); d = d.getParent()) if (Files.isRegularFile(d.resolve("level.dat"))) return d.resolve("dimensions/minecraft").resolve(name);
        throw new IOException("Cannot locate the main world's level.dat; prepared opening is unavailable for this world layout");
    }

    /**
     * Every Java platform must provide SHA-256, so the catch cannot run. The hex is lowercase, and
     * manifest values must match it exactly.
     */
    static String sha(byte[] b) { try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b)); } catch (NoSuchAlgorithmException e) { throw new AssertionError(e); } }

    /**
     * Entries of unknown size (-1) are rejected. Reading max + 1 bytes and comparing against the
     * declared size catches a stream that is longer or shorter than its header says.
     */
    static byte[] read(ZipFile z, String n, int max) throws IOException { ZipEntry e = z.getEntry(n); if (e == null || e.getSize() < 0 || e.getSize() > max) throw new IOException("Missing/oversized prepared entry: " + n); try (InputStream in = z.getInputStream(e)) { byte[] b = in.readNBytes(max + 1); if (b.length > max || b.length != e.getSize()) throw new IOException("Invalid prepared entry size: " + n); return b; } }
    /**
     * The checksum key uses the name without PREFIX, for example settings.yml.sha256. A missing
     * key gives null, so equals fails and the entry is refused.
     */
    static byte[] checked(ZipFile z, Properties p, String n, int max) throws IOException { byte[] b = read(z, PREFIX + n, max); if (!sha(b).equals(p.getProperty(n + ".sha256"))) throw new IOException("Prepared data checksum mismatch: " + n); return b; }

    static Staged stage(Path worldDir, String name) throws IOException {
        if (!name.matches("[a-z0-9_-]{1,40}")) throw new IOException("Invalid prepared world name");
        Path data = worldDir.resolve("world.data");
        try (ZipFile z = new ZipFile(data.toFile())) {
            // Properties.load on a byte stream decodes as ISO-8859-1.
            Properties p = new Properties(); p.load(new ByteArrayInputStream(read(z, PREFIX + "manifest.properties", 65536)));
            if (!"prepared-spawn-v1".equals(p.getProperty("format")) || !"26.2".equals(p.getProperty("minecraft")) || !"500".equals(p.getProperty("scale"))) throw new IOException("Install the dev.42 world.data with the Minecraft 26.2 prepared spawn");
            if (!sha(read(z, "base-index.properties", 1_000_000)).equals(p.getProperty("base-index.sha256"))) throw new IOException("Prepared spawn and Earth dataset do not match");
            String settings = new String(checked(z, p, "settings.yml", 131072), StandardCharsets.UTF_8), profile = new String(checked(z, p, "profile.txt", 32768), StandardCharsets.UTF_8);
            String[] files = p.getProperty("files", "").split(",");
            // An absent files property splits into one empty string, which passes the count check
            // of 1 to 64 but fails the filename pattern below.
            java.util.Set<String> seen = new java.util.HashSet<>(); if (files.length < 1 || files.length > 64) throw new IOException("Invalid prepared region list");
            long total = 0; for (String n : files) {
                // Example: region/r.-1.2.mca is accepted. The seen set rejects duplicates, so
                // CREATE_NEW later cannot collide within one call.
                if (!n.matches("(region|entities|poi)/r\\.-?[0-9]{1,8}\\.-?[0-9]{1,8}\\.mca") || !seen.add(n)) throw new IOException("Invalid prepared region filename");
                // 8_388_608 is 8 MiB per file. Only the declared size is checked here; the actual
                // bytes are checked again when read.
                ZipEntry e = z.getEntry(PREFIX + n); if (e == null || e.getSize() < 0 || e.getSize() > 8_388_608) throw new IOException("Invalid prepared region size"); total += e.getSize();
            }
            // The total cap of 64 MiB is enforced before anything is written to disk.
            if (total > 67_108_864) throw new IOException("Prepared starter exceeds its bounded size");
            long seed; int x, y, zz;
            // A missing property makes the parse throw NumberFormatException, which is rewrapped
            // as IOException.
            try { seed = Long.parseLong(p.getProperty("seed")); x = Integer.parseInt(p.getProperty("spawn-x")); y = Integer.parseInt(p.getProperty("spawn-y")); zz = Integer.parseInt(p.getProperty("spawn-z")); } catch (RuntimeException e) { throw new IOException("Invalid prepared spawn coordinates", e); }
            // Widening to long before Math.abs keeps Integer.MIN_VALUE from staying negative.
            // Inclusive limits are ±30,000,000 horizontally and -60 to 310 vertically.
            if (Math.abs((long) x) > 30_000_000 || Math.abs((long) zz) > 30_000_000 || y < -60 || y > 310) throw new IOException("Prepared spawn outside world bounds");
            // createTempDirectory adds a unique suffix after name-, so repeated staging of one
            // name never reuses a folder.
            Path root = worldDir.resolve("prepared-staging"), tmp; Files.createDirectories(root); tmp = Files.createTempDirectory(root, name + "-");
            for (String n : files) { byte[] b = checked(z, p, n, 8_388_608); Path out = tmp.resolve(n); Files.createDirectories(out.getParent()); Files.write(out, b, StandardOpenOption.CREATE_NEW); }
            return new Staged(tmp, settings, profile, seed, x, y, zz);
        }
    }
}
