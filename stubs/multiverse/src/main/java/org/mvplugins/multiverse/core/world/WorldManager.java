// Part of the stand-in for Multiverse-Core (not Multiverse-Core): the registered worlds and their worlds.yml.
package org.mvplugins.multiverse.core.world;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.mvplugins.multiverse.core.utils.Attempt;
import org.mvplugins.multiverse.core.utils.Option;

public final class WorldManager {
    private final File file;
    private final Logger logger;
    private final Map<String, MultiverseWorld> worlds = new LinkedHashMap<>();

    public WorldManager(File file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /** Reads worlds.yml: worlds.<name>.{environment, generator, seed, auto-load}. */
    public void loadWorldsConfig() {
        worlds.clear();
        ConfigurationSection section = YamlConfiguration.loadConfiguration(file).getConfigurationSection("worlds");
        if (section == null) return;
        for (String name : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(name);
            if (entry == null) continue;
            World.Environment environment;
            try {
                environment = World.Environment.valueOf(entry.getString("environment", "NORMAL").toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException invalid) {
                logger.warning("Skipping world " + name + " in worlds.yml: unknown environment " + entry.getString("environment"));
                continue;
            }
            worlds.put(name, new MultiverseWorld(this, name, environment, entry.getString("generator"),
                    entry.getLong("seed", 0L), entry.getBoolean("auto-load", true)));
        }
    }

    /**
     * This stub writes only environment, generator, seed and auto-load for each world.
     * Multiverse-Core's worlds.yml keeps many more per-world properties, such as difficulty and
     * spawn.
     */
    public Attempt saveWorldsConfig() {
        YamlConfiguration config = new YamlConfiguration();
        config.createSection("worlds");
        for (MultiverseWorld world : worlds.values()) {
            String path = "worlds." + world.getName();
            config.set(path + ".environment", world.getEnvironment().name());
            if (world.getGenerator() != null) config.set(path + ".generator", world.getGenerator());
            config.set(path + ".seed", world.getSeed());
            config.set(path + ".auto-load", world.isAutoLoad());
        }
        try {
            config.save(file);
            return Attempt.success();
        } catch (IOException failure) {
            logger.severe("Could not save " + file + ": " + failure.getMessage());
            return Attempt.failure(failure);
        }
    }

    public boolean isWorld(String name) { return worlds.containsKey(name); }

    /** Registered in Multiverse and loaded on the server as this very world. */
    public boolean isLoadedWorld(World world) {
        return world != null && worlds.containsKey(world.getName()) && Bukkit.getWorld(world.getName()) == world;
    }

    public Option<MultiverseWorld> getLoadedWorld(World world) {
        return isLoadedWorld(world) ? Option.of(worlds.get(world.getName())) : Option.none();
    }

    public Option<MultiverseWorld> getWorld(String name) { return Option.of(worlds.get(name)); }

    /** Registers a world, loading it first (with the given generator) unless the server has it loaded. */
    public Attempt importWorld(String name, World.Environment environment, String generator) {
        if (worlds.containsKey(name)) return Attempt.failure(new IllegalArgumentException("World '" + name + "' is already imported"));
        // This stub does not check for a world folder before creating the world. Multiverse-Core
        // refuses to import a folder that is missing or invalid unless that check is skipped.
        World world = Bukkit.getWorld(name);
        if (world == null) {
            try {
                world = create(new WorldCreator(name).environment(environment), generator);
            } catch (RuntimeException refused) {
                return Attempt.failure(refused);
            }
        }
        worlds.put(name, new MultiverseWorld(this, name, world.getEnvironment(), generator, world.getSeed(), true));
        return saveWorldsConfig();
    }

    /** Forgets a world; the world stays loaded and its files stay on disk. */
    public Attempt removeWorld(String name) {
        if (worlds.remove(name) == null) return Attempt.failure(new IllegalArgumentException("World '" + name + "' is not managed by Multiverse"));
        return saveWorldsConfig();
    }

    /** Loads the registered worlds that are marked auto-load and not loaded yet. */
    public void loadAutoLoadWorlds() {
        for (MultiverseWorld world : worlds.values()) {
            if (!world.isAutoLoad() || Bukkit.getWorld(world.getName()) != null) continue;
            try {
                create(new WorldCreator(world.getName()).environment(world.getEnvironment()).seed(world.getSeed()), world.getGenerator());
            } catch (RuntimeException failure) {
                logger.warning("World " + world.getName() + " not loaded: " + failure.getMessage());
            }
        }
    }

    /** Creates or loads a world with the generator "Plugin" or "Plugin:id" (null: the server's default). */
    private static World create(WorldCreator creator, String generator) {
        if (generator != null && creator.generator(generator).generator() == null)
            throw new IllegalArgumentException("Generator " + generator + " is not available");
        World world = creator.createWorld();
        if (world == null) throw new IllegalStateException("The server could not load world '" + creator.name() + "'");
        return world;
    }
}
