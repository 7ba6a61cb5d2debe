/*
 * Records memory use and the stacks and locks of live threads to help explain a world that is
 * stuck waiting at spawn. write checks the world name and builds a summary and a time-stamped
 * path. An asynchronous task then calls snapshot, saves the report and logs the outcome, and while
 * the plugin is enabled it tells the sender on the main thread.
 */
package com.britelor.auronearth;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

/** Bounded evidence capture for worlds that ask clients to wait at spawn. */
final class SpawnDiagnostics {
    /** Capture live stacks and held locks, bounded in thread count and report size. */
    static String snapshot(String summary) {
        Runtime runtime = Runtime.getRuntime();
        StringBuilder report = new StringBuilder(16_384);
        report.append("AuronEarth spawn diagnostic\nUTC=").append(Instant.now()).append('\n').append(summary).append('\n');
        // Used heap is total minus free in whole MiB, so a total of 512 MiB with 128 MiB free
        // prints 384.
        report.append("heap-used-mib=").append((runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024))
            .append(" heap-max-mib=").append(runtime.maxMemory() / (1024 * 1024))
            .append(" processors=").append(runtime.availableProcessors()).append('\n');
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        int count = 0;
        // Stacks are cut at 64 frames. The loop stops at a null entry, after 192 threads, or once
        // the report passes 900,000 characters, which is checked after each thread so the final
        // size can go somewhat over.
        for (ThreadInfo thread : threads.dumpAllThreads(true, true, 64)) {
            if (thread == null || count++ >= 192) break;
            report.append('\n').append(thread.getThreadName()).append(" id=").append(thread.getThreadId())
                .append(" state=").append(thread.getThreadState())
                .append(" waiting-on=").append(thread.getLockName())
                .append(" lock-owner=").append(thread.getLockOwnerName()).append('\n');
            for (StackTraceElement frame : thread.getStackTrace()) report.append("  at ").append(frame).append('\n');
            for (MonitorInfo monitor : thread.getLockedMonitors()) report.append("  owns monitor ").append(monitor).append('\n');
            for (LockInfo lock : thread.getLockedSynchronizers()) report.append("  owns synchronizer ").append(lock).append('\n');
            if (report.length() > 900_000) break;
        }
        return report.toString();
    }

    static void write(JavaPlugin plugin, World world, String reason, CommandSender sender) {
        String worldName = world.getName();
        // The name becomes part of a file name, so only 1 to 40 letters, digits, underscores and
        // hyphens pass, and anything else throws before work is scheduled.
        if (!worldName.matches("[A-Za-z0-9_-]{1,40}")) throw new IllegalArgumentException("Invalid diagnostic world name");
        String summary = "world=" + worldName + " storage=" + world.getWorldFolder() + " mean-tick-ms="
            + plugin.getServer().getAverageTickTime() + "\n" + reason;
        // CREATE_NEW below turns a clash on this millisecond stamp into an error message instead
        // of an overwrite.
        Path path = plugin.getDataFolder().toPath().resolve("diagnostics")
            .resolve("spawn-" + worldName + '-' + System.currentTimeMillis() + ".txt");
        // Capture and write off the main thread.
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            String message;
            try {
                String document = snapshot(summary);
                Files.createDirectories(path.getParent());
                Files.writeString(path, document, StandardOpenOption.CREATE_NEW);
                message = "[AuronEarth] Spawn diagnostic saved: " + path
                    + ". Generation is still pending; no extra chunks requested.";
            } catch (Exception error) {
                message = "[AuronEarth] Could not write spawn diagnostic: " + error;
            }
            String text = message;
            plugin.getLogger().warning(text);
            // Scheduling happens only while the plugin is enabled, and the console is skipped
            // because it already sees the logged warning.
            if (plugin.isEnabled()) plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (sender != plugin.getServer().getConsoleSender()) sender.sendMessage(text);
            });
        });
    }
}
