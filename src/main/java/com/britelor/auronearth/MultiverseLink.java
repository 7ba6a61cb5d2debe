/*
 * Registers an already-loaded Earth world with the Multiverse-Core plugin through reflection, so
 * nothing here links against Multiverse at compile time. register chooses the 4.x API or the newer
 * API from the plugin's version string. It imports the world by console command only when the
 * world is not yet known, then checks that the registration exists and names this plugin's
 * generator. On the newer API it may turn off Multiverse autoload when a marker file exists, then
 * saves Multiverse's world config; every failed check throws IllegalStateException.
 */
package com.britelor.auronearth;

import java.nio.file.Files;

import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/** Registers already-loaded worlds without letting Multiverse claim them on later startups. */
final class MultiverseLink {
    /**
     * Returns an empty string when Multiverse is absent or disabled, and otherwise a suffix for a
     * status message. generatorName joins the plugin name and the id with a colon, so plugin P and
     * id g give P:g.
     */
    static String register(Plugin plugin, World world, String generatorId) throws Exception {
        Plugin multiverse = plugin.getServer().getPluginManager().getPlugin("Multiverse-Core");
        if (multiverse == null || !multiverse.isEnabled()) return "";
        String generatorName = plugin.getName() + ":" + generatorId;
        var loader = multiverse.getClass().getClassLoader();
        // Any version not starting with "4." takes the newer branch, so a 5.x string is treated as
        // modern.
        boolean modern = !multiverse.getDescription().getVersion().startsWith("4.");
        Object worldManager;
        if (modern) {
            // Loading through Multiverse's own class loader makes its API class reachable without
            // a compile-time link; get is static, so it is invoked with a null receiver.
            var apiClass = Class.forName("org.mvplugins.multiverse.core.MultiverseCoreApi", true, loader);
            var api = apiClass.getMethod("get").invoke(null);
            worldManager = apiClass.getMethod("getWorldManager").invoke(api);
        } else {
            worldManager = multiverse.getClass().getMethod("getMVWorldManager").invoke(multiverse);
        }
        if (!registered(worldManager, world, modern)) {
            // The import runs only for a world that is unknown to Multiverse. The server's world
            // under this name must be this same object, and its generator must be an
            // EarthGenerator.
            if (plugin.getServer().getWorld(world.getName()) != world
                    || !(world.getGenerator() instanceof EarthGenerator)) {
                throw new IllegalStateException("Only a loaded, verified Earth world can be registered");
            }
            // The modern form skips the folder check and spawn adjustment and passes the generator
            // through a flag. The 4.x form places the generator name directly after the
            // environment.
            String command = "multiverse-core:mv import " + world.getName() + " normal "
                    + (modern ? "--skip-folder-check --no-adjust-spawn --generator " : "")
                    + generatorName;
            plugin.getServer().dispatchCommand(plugin.getServer().getConsoleSender(), command);
        }
        // dispatchCommand's result is never inspected, so the registration is checked again after
        // the import.
        if (!registered(worldManager, world, modern))
            throw new IllegalStateException("Multiverse did not register " + world.getName());
        Object mvWorld;
        if (modern) {
            var loaded = worldManager.getClass().getMethod("getLoadedWorld", World.class)
                    .invoke(worldManager, world);
            // The modern manager returns a wrapper, and its get method yields the world object.
            mvWorld = loaded.getClass().getMethod("get").invoke(loaded);
        } else {
            mvWorld = worldManager.getClass().getMethod("getMVWorld", String.class)
                    .invoke(worldManager, world.getName());
        }
        String generator = (String) mvWorld.getClass().getMethod("getGenerator").invoke(mvWorld);
        // Either the full plugin:id name or the bare plugin name counts as a match; any other
        // value, including null, throws.
        if (!generatorName.equals(generator) && !plugin.getName().equals(generator))
            throw new IllegalStateException("Multiverse registration has a different generator: " + generator);
        if (modern) {
            // A file named after the world under created-worlds in the data folder marks worlds
            // whose autoload is switched off in Multiverse and left to this plugin.
            var control = plugin.getDataFolder().toPath().resolve("created-worlds").resolve(world.getName());
            if (Files.isRegularFile(control)) {
                Object autoLoadResult = mvWorld.getClass().getMethod("setAutoLoad", boolean.class)
                        .invoke(mvWorld, false);
                if (!(Boolean) autoLoadResult.getClass().getMethod("isSuccess").invoke(autoLoadResult)) {
                    throw new IllegalStateException("Could not delegate Earth autoload to AuronEarth");
                }
            }
            // The config is saved on every modern registration, whether or not autoload was
            // changed.
            Object saveResult = worldManager.getClass().getMethod("saveWorldsConfig").invoke(worldManager);
            if (!(Boolean) saveResult.getClass().getMethod("isSuccess").invoke(saveResult)) {
                throw new IllegalStateException("Multiverse could not save its world registration");
            }
        }
        return " Registered with Multiverse.";
    }

    /**
     * Modern managers look the world up by object, while 4.x managers look it up by name.
     */
    private static boolean registered(Object worldManager, World world, boolean modern) throws Exception {
        return modern
                ? (Boolean) worldManager.getClass().getMethod("isLoadedWorld", World.class).invoke(worldManager, world)
                : (Boolean) worldManager.getClass().getMethod("isMVWorld", String.class)
                .invoke(worldManager, world.getName());
    }
}
