// Part of the stand-in for Multiverse-Core (not Multiverse-Core): one world registered in worlds.yml.
package org.mvplugins.multiverse.core.world;

import org.bukkit.World;
import org.mvplugins.multiverse.core.utils.Attempt;

public class MultiverseWorld {
    private final WorldManager manager;
    private final String name;
    private final World.Environment environment;
    private final String generator;
    private final long seed;
    private boolean autoLoad;

    MultiverseWorld(WorldManager manager, String name, World.Environment environment, String generator,
            long seed, boolean autoLoad) {
        this.manager = manager;
        this.name = name;
        this.environment = environment;
        this.generator = generator;
        this.seed = seed;
        this.autoLoad = autoLoad;
    }

    public String getName() { return name; }

    public World.Environment getEnvironment() { return environment; }

    /** The generator id given at import ("Plugin" or "Plugin:id"), or null for the server's default. */
    public String getGenerator() { return generator; }

    public long getSeed() { return seed; }

    public boolean isAutoLoad() { return autoLoad; }

    /** Whether Multiverse loads this world when it starts; kept in worlds.yml by saveWorldsConfig. */
    public Attempt setAutoLoad(boolean autoLoad) {
        if (!manager.isWorld(name)) return Attempt.failure(new IllegalStateException("World " + name + " is no longer registered"));
        this.autoLoad = autoLoad;
        return Attempt.success();
    }
}
