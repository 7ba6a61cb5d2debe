// Part of the stand-in for Paper 26.2 (not Paper): the facts about a world that generators see.
package org.bukkit.generator;

import java.util.UUID;
import org.bukkit.World;

public interface WorldInfo {
    String getName();
    UUID getUID();
    World.Environment getEnvironment();
    long getSeed();
    int getMinHeight();
    int getMaxHeight();
}
