// Part of the stand-in for Paper 26.2 (not Paper): creates nested containers for data types.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
    PersistentDataContainer newPersistentDataContainer();
}
