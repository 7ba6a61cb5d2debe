// Part of the stand-in for Paper 26.2 (not Paper): a structure kind (village, mineshaft, ...), keyed by its registry key.
package org.bukkit.generator.structure;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

public abstract class Structure implements Keyed {
    /** @deprecated for removal in Paper 26.2: use the registry key */
    @Deprecated(forRemoval = true)
    @Override
    public abstract NamespacedKey getKey();
}
