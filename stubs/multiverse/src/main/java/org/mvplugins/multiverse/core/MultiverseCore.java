// Part of the stand-in for Multiverse-Core (not Multiverse-Core): the plugin's main class and its console command mv.
package org.mvplugins.multiverse.core;

import java.io.File;
import java.util.Locale;

import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;
import org.mvplugins.multiverse.core.utils.Attempt;
import org.mvplugins.multiverse.core.world.WorldManager;

public final class MultiverseCore extends JavaPlugin {
    private WorldManager worldManager;

    @Override
    public void onEnable() {
        worldManager = new WorldManager(new File(getDataFolder(), "worlds.yml"), getLogger());
        worldManager.loadWorldsConfig();
        MultiverseCoreApi.init(worldManager);
        // Generator plugins are enabled by the first tick.
        getServer().getScheduler().runTask(this, worldManager::loadAutoLoadWorlds);
    }

    @Override
    public void onDisable() {
        if (worldManager != null) worldManager.saveWorldsConfig();
        MultiverseCoreApi.shutdown();
    }

    /** mv import <world> <environment> [--generator <id>] [--skip-folder-check] [--no-adjust-spawn]; mv remove <world>. */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String action = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        if (action.equals("import") && args.length >= 3) {
            if (!sender.hasPermission("multiverse.core.import")) return denied(sender);
            World.Environment environment;
            try {
                environment = World.Environment.valueOf(args[2].toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException invalid) {
                sender.sendMessage("Unknown environment " + args[2] + "; use normal, nether or the_end.");
                return true;
            }
            String generator = null;
            for (int i = 3; i < args.length; i++) {
                switch (args[i]) {
                    case "--generator", "-g" -> {
                        if (++i == args.length) return usage(sender);
                        generator = args[i];
                    }
                    // This stub accepts both flags and ignores them. Multiverse-Core uses them to
                    // skip its world folder check or its spawn adjustment on import.
                    case "--skip-folder-check", "--no-adjust-spawn" -> { }
                    default -> {
                        return usage(sender);
                    }
                }
            }
            report(sender, worldManager.importWorld(args[1], environment, generator),
                    "Imported world '" + args[1] + "'" + (generator == null ? "." : " with generator " + generator + "."));
            return true;
        }
        if (action.equals("remove") && args.length == 2) {
            if (!sender.hasPermission("multiverse.core.remove")) return denied(sender);
            report(sender, worldManager.removeWorld(args[1]), "Removed world '" + args[1] + "' from Multiverse.");
            return true;
        }
        return usage(sender);
    }

    private static void report(CommandSender sender, Attempt attempt, String success) {
        sender.sendMessage(attempt.isSuccess() ? success : "Failed: " + attempt.getCause().getMessage());
    }

    private static boolean denied(CommandSender sender) {
        sender.sendMessage("You do not have permission to do that.");
        return true;
    }

    private static boolean usage(CommandSender sender) {
        sender.sendMessage("Usage: mv import <world> <environment> [--generator <id>] | mv remove <world>");
        return true;
    }
}
