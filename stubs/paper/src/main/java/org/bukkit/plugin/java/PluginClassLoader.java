// Part of the stand-in for Paper 26.2 (not Paper): the class loader of one plugin jar. Child-first, so every server
// start gets fresh plugin classes even when they are also on the class path; the host API and its libraries always
// come from the server. It hands the plugin its server, description and folders when JavaPlugin's constructor runs.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

public final class PluginClassLoader extends URLClassLoader {
    private static final List<String> HOST = List.of("java.", "javax.", "jdk.", "sun.", "org.bukkit.", "io.papermc.", "com.destroystokyo.",
            "net.minecraft.", "com.mojang.", "net.kyori.", "com.google.gson.", "it.unimi.dsi.", "org.yaml.snakeyaml.", "org.jetbrains.", "org.jspecify.");

    static {
        registerAsParallelCapable();
    }

    private final Server server;
    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private JavaPlugin plugin;

    public PluginClassLoader(Server server, PluginDescriptionFile description, File dataFolder, File file, ClassLoader parent) throws IOException {
        super(file.getName(), new URL[] {file.toURI().toURL()}, parent);
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }

    /** Loads and constructs the main class named in plugin.yml. */
    public JavaPlugin createPlugin() throws ReflectiveOperationException {
        Class<?> main = Class.forName(description.getMain(), true, this);
        if (!JavaPlugin.class.isAssignableFrom(main)) throw new ClassCastException("main class `" + description.getMain() + "' must extend JavaPlugin");
        return (JavaPlugin) main.getDeclaredConstructor().newInstance();
    }

    synchronized void initialize(JavaPlugin javaPlugin) {
        if (plugin != null) throw new IllegalArgumentException("Plugin already initialized!");
        plugin = javaPlugin;
        javaPlugin.init(server, description, dataFolder, file);
    }

    public JavaPlugin getPlugin() { return plugin; }

    private static boolean host(String name) {
        for (String prefix : HOST) if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (host(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                } catch (ClassNotFoundException e) {
                    c = getParent().loadClass(name);
                }
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        URL own = findResource(name);
        return own != null ? own : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        List<URL> all = new ArrayList<>(Collections.list(findResources(name)));
        all.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(all);
    }
}
