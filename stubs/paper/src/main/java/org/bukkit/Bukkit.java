// Part of the stand-in for Paper 26.2 (not Paper): static access to the one running Server.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }

    /** Set by the server at start and cleared (null) at shutdown, so a later start may set it again. */
    public static void setServer(Server server) {
        if (server != null && Bukkit.server != null) throw new UnsupportedOperationException("Cannot redefine singleton Server");
        Bukkit.server = server;
    }

    public static String getName() { return server.getName(); }
    public static String getVersion() { return server.getVersion(); }
    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }
    public static Logger getLogger() { return server.getLogger(); }
    /**
     * With no server these two return false and null here, where Bukkit would fail on the null
     * server.
     */
    public static boolean isPrimaryThread() { return server != null && server.isPrimaryThread(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static ConsoleCommandSender getConsoleSender() { return server == null ? null : server.getConsoleSender(); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayer(String name) { return server.getPlayer(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static File getWorldContainer() { return server.getWorldContainer(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static World getWorld(String name) { return server.getWorld(name); }
    public static World getWorld(UUID uid) { return server.getWorld(uid); }
    public static World createWorld(WorldCreator creator) { return server.createWorld(creator); }
    public static boolean unloadWorld(World world, boolean save) { return server.unloadWorld(world, save); }
    public static boolean dispatchCommand(CommandSender sender, String commandLine) { return server.dispatchCommand(sender, commandLine); }
    public static BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) { return server.createBossBar(title, color, style, flags); }
    public static double getAverageTickTime() { return server.getAverageTickTime(); }
}
