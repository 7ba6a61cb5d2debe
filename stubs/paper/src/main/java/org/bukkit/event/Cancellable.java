// Part of the stand-in for Paper 26.2 (not Paper): an event that listeners may cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
