// Part of the stand-in for Paper 26.2 (not Paper): something with a namespaced key.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
