// Part of the stand-in for Multiverse-Core (not Multiverse-Core): the static entry point other plugins use.
package org.mvplugins.multiverse.core;

import org.mvplugins.multiverse.core.world.WorldManager;

public final class MultiverseCoreApi {
    private static volatile MultiverseCoreApi instance;
    private final WorldManager worldManager;

    private MultiverseCoreApi(WorldManager worldManager) { this.worldManager = worldManager; }

    static void init(WorldManager worldManager) { instance = new MultiverseCoreApi(worldManager); }

    static void shutdown() { instance = null; }

    /** The API of the enabled Multiverse-Core; throws while it is not enabled. */
    public static MultiverseCoreApi get() {
        MultiverseCoreApi api = instance;
        if (api == null) throw new IllegalStateException("Multiverse-Core is not enabled");
        return api;
    }

    public WorldManager getWorldManager() { return worldManager; }
}
