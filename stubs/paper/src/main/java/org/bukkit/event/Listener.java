// Part of the stand-in for Paper 26.2 (not Paper): marks a class holding @EventHandler methods.
package org.bukkit.event;

public interface Listener {
}
