// Part of the stand-in for Paper 26.2 (not Paper): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
