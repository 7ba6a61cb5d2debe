/*
 * Keeps a properties file that maps world names to their storage folder, seed and preparation
 * state, plus the name of the single world holding the prepared spawn. It loads once at
 * construction, and each change rewrites the whole file through `save`. All public operations
 * synchronize on the instance, so reads and writes from several threads see consistent values.
 */
package com.britelor.auronearth;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

final class WorldStorageIndex {
    private final Path file;
    private final Properties values = new Properties();

    WorldStorageIndex(Path file) throws IOException {
        this.file = file;
        // A missing file leaves the index empty, so every lookup returns null or false.
        if (Files.isRegularFile(file)) {
            try (InputStream input = Files.newInputStream(file)) { values.load(input); }
        }
    }

    synchronized Path folder(Path container, String worldName) {
        String saved = values.getProperty(worldName + ".folder");
        if (saved == null) return null;
        Path root = container.toAbsolutePath().normalize();
        Path location = root.resolve(saved).normalize();
        // A stored folder that normalizes to the container itself or outside it is treated as
        // unknown, and null is returned.
        return !location.equals(root) && location.startsWith(root) ? location : null;
    }

    synchronized Long seed(String worldName) {
        String saved = values.getProperty(worldName + ".seed");
        // A non-numeric stored seed throws NumberFormatException.
        return saved == null ? null : Long.parseLong(saved);
    }

    synchronized boolean preparing(String worldName) {
        return "preparing".equals(values.getProperty(worldName + ".state"));
    }

    synchronized String preparedWorld() {
        return values.getProperty("prepared-spawn-world");
    }

    synchronized void preparedWorld(String worldName) throws IOException {
        String existing = preparedWorld();
        // Only one world may own the prepared spawn. Setting the same name again just rewrites the
        // file.
        if (existing != null && !existing.equals(worldName)) {
            throw new IOException("Prepared spawn already installed as " + existing +
                    "; use /earth open " + existing);
        }
        values.setProperty("prepared-spawn-world", worldName);
        save();
    }

    synchronized void forget(String worldName) throws IOException {
        values.remove(worldName + ".folder");
        values.remove(worldName + ".seed");
        values.remove(worldName + ".state");
        // The prepared-spawn entry is cleared only when it names this world.
        if (worldName.equals(preparedWorld())) values.remove("prepared-spawn-world");
        save();
    }

    synchronized void record(Path container, String worldName, Path folder, long seed,
            boolean ready) throws IOException {
        Path root = container.toAbsolutePath().normalize();
        Path location = folder.toAbsolutePath().normalize();
        if (location.equals(root) || !location.startsWith(root)) {
            throw new IOException("World storage is outside its container");
        }
        // Stored relative to the container and with forward slashes, so `folder` can resolve it
        // again against the same container.
        values.setProperty(worldName + ".folder",
                root.relativize(location).toString().replace('\\', '/'));
        values.setProperty(worldName + ".seed", Long.toString(seed));
        values.setProperty(worldName + ".state", ready ? "ready" : "preparing");
        save();
    }

    private void save() throws IOException {
        StringWriter text = new StringWriter();
        values.store(text, "Actual world folders; keep with your AuronEarth backup");
        // Creates the parent directory on first save, since the constructor does not require the
        // file to exist.
        Files.createDirectories(file.getParent());
        ConfigUpdate.write(file, text.toString());
    }
}
