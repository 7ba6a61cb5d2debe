// Part of the stand-in for Paper 26.2 (not Paper): the running game server as the internals see it.
package net.minecraft.server;

import net.minecraft.core.RegistryAccess;

public class MinecraftServer {
    private static final MinecraftServer SERVER = new MinecraftServer();

    protected MinecraftServer() {
    }

    public static MinecraftServer getServer() { return SERVER; }

    public RegistryAccess registryAccess() { return RegistryAccess.BUILTIN; }
}
