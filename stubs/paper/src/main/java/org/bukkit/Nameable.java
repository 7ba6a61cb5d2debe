// Part of the stand-in for Paper 26.2 (not Paper): something with an optional custom name.
package org.bukkit;

public interface Nameable {
    @Deprecated String getCustomName();
    @Deprecated void setCustomName(String name);
}
