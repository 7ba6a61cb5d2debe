// Part of the stand-in for Paper 26.2 (not Paper): the internal side of a loaded world.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import org.bukkit.craftbukkit.CraftWorld;

public class ServerLevel {
    private final CraftWorld world;
    private final ServerChunkCache chunkSource;

    public ServerLevel(CraftWorld world, ServerChunkCache chunkSource) {
        this.world = world;
        this.chunkSource = chunkSource;
    }

    public ServerChunkCache getChunkSource() { return chunkSource; }
    public RegistryAccess registryAccess() { return MinecraftServer.getServer().registryAccess(); }
    public CraftWorld getWorld() { return world; }
    public long getSeed() { return world.getSeed(); }
}
