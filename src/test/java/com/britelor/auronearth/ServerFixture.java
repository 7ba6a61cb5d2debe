package com.britelor.auronearth;

import com.britelor.datasetstandin.DatasetBuilder;
import org.bukkit.craftbukkit.CraftServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

/** Runs the stand-in server in-process with AuronEarth in its plugins folder, as the jobs are run from the start. */
final class ServerFixture implements AutoCloseable {
    /**
     * The offline-tool runs put this file name on the classpath from the plugins folder, so the
     * copy below must keep exactly this name.
     */
    static final String JAR = "AuronEarth-v0.2.5-combined-dev.45-travel.1.jar";  // the name the build gives the plugin jar
    private static Path jars, worldData;
    final Path folder;
    final CraftServer server;

    ServerFixture(Path folder, boolean dataset, boolean multiverse) throws IOException {
        this.folder = folder;
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        Files.copy(jar(AuronEarthPlugin.class, JAR), plugins.resolve(JAR),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);  // a restart keeps the same plugins
        // This copy has no REPLACE_EXISTING and would throw on a second copy into the same folder.
        // A restart passes false, so the first start's jar stays in place.
        if (multiverse) Files.copy(jar(org.mvplugins.multiverse.core.MultiverseCoreApi.class, "Multiverse-Core.jar"),
                plugins.resolve("Multiverse-Core.jar"));
        // A restart passes false too, so the world.data copied on the first start is reused.
        if (dataset) Files.copy(worldData(), Files.createDirectories(plugins.resolve("AuronEarth")).resolve("world.data"));
        // Console echo is thrown away; the checks read server.output() instead.
        server = CraftServer.start(folder, new PrintStream(OutputStream.nullOutputStream()));
    }

    /** A fixture restarted on the same folder (a restart of the server). */
    static ServerFixture restart(ServerFixture previous) throws IOException {
        // The old server must be shut down before a new one starts on the same folder.
        previous.close();
        return new ServerFixture(previous.folder, false, false);
    }

    String run(String line) { return server.execute(line); }

    /** Waits until the output printed after this call's mark shows the text; returns that output. */
    String await(int mark, String text) throws InterruptedException {
        // Polls every 50 ms for up to 180 s. Only output after the mark counts, so text printed
        // before the action cannot satisfy the wait.
        for (long end = System.currentTimeMillis() + 180_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            String since = server.output().substring(mark);
            if (since.contains(text)) return since;
        }
        throw new AssertionError("No \"" + text + "\" in: " + server.output().substring(mark));
    }

    /**
     * The mark is the output length so far, so await's substring assumes the output only grows.
     */
    int mark() { return server.output().length(); }

    /** Whether the output of earth coords is within 0.1 degree of the place (landings vary with the seed). */
    static boolean near(String coords, double latitude, double longitude) {
        // Takes the first match only. Each axis must differ by strictly less than 0.1.
        var at = java.util.regex.Pattern.compile("Latitude ([0-9.-]+), longitude ([0-9.-]+)").matcher(coords);
        return at.find() && Math.abs(Double.parseDouble(at.group(1)) - latitude) < 0.1
                && Math.abs(Double.parseDouble(at.group(2)) - longitude) < 0.1;
    }

    static synchronized Path worldData() throws IOException {
        // Built once per test JVM and shared; each server gets its own copy of the file.
        if (worldData == null) worldData = DatasetBuilder.write(Files.createTempDirectory("world-data"));
        return worldData;
    }

    // The plugin jar as Paper would load it, packed from the classes the build just compiled.
    private static synchronized Path jar(Class<?> owner, String name) throws IOException {
        if (jars == null) jars = Files.createTempDirectory("plugin-jars");
        Path jar = jars.resolve(name);
        // Packed once per name for the whole run; later calls reuse the first result.
        if (Files.exists(jar)) return jar;
        Path source;
        try { source = Path.of(owner.getProtectionDomain().getCodeSource().getLocation().toURI()); }
        catch (URISyntaxException e) { throw new IOException(e); }
        // If the classes come from a jar, it is copied as is; otherwise the directory of compiled
        // classes is walked.
        if (Files.isRegularFile(source)) return Files.copy(source, jar);
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(source)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Jar entry names must use '/' even where the file system uses '\'.
                out.putNextEntry(new JarEntry(source.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        return jar;
    }

    @Override public void close() { server.shutdown(); }
}
