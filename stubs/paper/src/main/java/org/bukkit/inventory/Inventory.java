// Part of the stand-in for Paper 26.2 (not Paper): an inventory (only its block location is used).
package org.bukkit.inventory;

import org.bukkit.Location;

public interface Inventory {
    /** The block or entity location of this inventory, or null when it has none (e.g. a player's). */
    Location getLocation();
}
