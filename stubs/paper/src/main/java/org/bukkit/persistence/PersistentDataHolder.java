// Part of the stand-in for Paper 26.2 (not Paper): something that carries persistent data.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
