/*
 * Loads the plugin's settings, upgrades older files, and writes back a trimmed copy. At startup
 * the built-in definitions, overlaid with the bundled config, become the defaults; legacy values
 * are migrated, missing bundled keys are filled, and the visible form is rendered, and the file is
 * backed up and rewritten only if that text differs. Style names are mapped both ways: older
 * spellings to the internal one at runtime, and the internal one to its public spelling on disk.
 */
package com.britelor.auronearth;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.configuration.Configuration;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Runtime settings and the human-facing projection of them. */
final class SimpleSettings {
    /** Keep old files loadable while storing only the current terrain style. */
    static void runtimeAliases(FileConfiguration configuration) {
        // Either older spelling, in any case, is stored as earthmofte, and other values, including
        // the fallback current, are left unchanged.
        String style = configuration.getString("terrain.heights.style", "current");
        if (style.equalsIgnoreCase("mcstyle") || style.equalsIgnoreCase("earthmode")) {
            configuration.set("terrain.heights.style", "earthmofte");
        }
    }

    /** Present the preferred spelling while accepting older files. */
    static String publicStyle(String style) {
        // Unlike runtimeAliases this match is case-sensitive.
        return style.equals("earthmofte") || style.equals("earthmode") ? "mcstyle" : style;
    }

    /**
     * Deep listing that keeps only paths holding values, so a.b.c is listed but a and a.b are not.
     */
    static Set<String> leaves(ConfigurationSection section) {
        Set<String> output = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : section.getValues(true).entrySet()) {
            if (!(entry.getValue() instanceof ConfigurationSection)) output.add(entry.getKey());
        }
        return output;
    }

    /** Remove sections that are left empty. */
    static void prune(ConfigurationSection section) {
        // Keys are copied because entries may be removed, and children are pruned first so that
        // nested sections left empty are removed from the bottom up.
        for (String key : new ArrayList<>(section.getKeys(false))) {
            ConfigurationSection child = section.getConfigurationSection(key);
            if (child == null) continue;
            prune(child);
            if (child.getKeys(false).isEmpty()) section.set(key, null);
        }
    }

    /** Remove only current defaults while preserving stale or against-default entries. */
    static YamlConfiguration visible(FileConfiguration settings, FileConfiguration source) throws Exception {
        YamlConfiguration view = new YamlConfiguration();
        view.loadFromString(settings.saveToString());
        Set<String> bundled = leaves(source);
        Configuration defaults = settings.getDefaults();
        if (defaults != null) {
            for (String key : leaves(view)) {
                // A key is dropped only if the bundled file lacks it, the defaults have it and the
                // values are equal.
                if (!bundled.contains(key) && defaults.contains(key)
                    && Objects.equals(view.get(key), defaults.get(key))) {
                    view.set(key, null);
                }
            }
        }
        view.set("terrain.biomes.profile", null);
        view.set("terrain.geography", null);
        if (view.isSet("terrain.heights.style")) {
            view.set("terrain.heights.style", publicStyle(view.getString("terrain.heights.style")));
        }
        prune(view);
        // Bundled comments are copied onto every path that is still present.
        for (String key : source.getKeys(true)) {
            if (view.isSet(key)) view.setComments(key, source.getComments(key));
        }
        if (view.isSet("terrain.caves")) {
            view.setComments("terrain.caves", List.of("Compatibility value for older worlds. Use cave-mode for new worlds."));
        }
        view.options().setHeader(source.options().getHeader());
        return view;
    }

    /** Load defaults, adopt an explicit legacy cave choice, and rewrite only on change. */
    static void initialise(JavaPlugin plugin) throws Exception {
        plugin.saveDefaultConfig();
        FileConfiguration config = plugin.getConfig();
        YamlConfiguration definitions = new YamlConfiguration();
        try (InputStream definitionStream = plugin.getResource("advanced-defaults.yml")) {
            if (definitionStream == null) throw new IOException("Missing built-in settings");
            definitions.load(new InputStreamReader(definitionStream, StandardCharsets.UTF_8));
        }
        YamlConfiguration bundled = new YamlConfiguration();
        try (InputStream stream = plugin.getResource("config.yml")) {
            if (stream == null) throw new IOException("Missing default config");
            bundled.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        }
        for (String key : leaves(bundled)) definitions.set(key, bundled.get(key));
        config.setDefaults(definitions);
        int fileVersion = config.getInt("config-version", 0);
        // Only files below version 27 that explicitly turned caves off are migrated, since a
        // missing key reads as true. This runs before the fill below, which sets only keys that
        // are unset.
        if (fileVersion < 27 && !config.getBoolean("terrain.caves", true)) {
            config.set("terrain.cave-mode", "off");
        }
        for (String key : leaves(bundled)) {
            if (!config.isSet(key)) config.set(key, bundled.get(key));
        }
        if (config.getString("terrain.elevation.resolution", "auto").equals("legacy")) {
            config.set("terrain.elevation.resolution", "standard");
        }
        // Raising the version before rendering records it in the file, so this migration does not
        // repeat.
        config.set("config-version", 37);
        runtimeAliases(config);
        YamlConfiguration visible = visible(config, bundled);
        Path path = plugin.getDataFolder().toPath().resolve("config.yml");
        String existing = Files.readString(path);
        String next = visible.saveToString();
        // The old file is saved as config.yml.bak, replacing any earlier backup, before the new
        // text is written.
        if (!existing.equals(next)) {
            Files.copy(path, path.resolveSibling("config.yml.bak"), StandardCopyOption.REPLACE_EXISTING);
            ConfigUpdate.write(path, next);
        }
        // Memory is reloaded to match the file, and then defaults and aliases are applied again,
        // because the text omits keys equal to their defaults and holds the public style spelling.
        config.loadFromString(next);
        config.setDefaults(definitions);
        runtimeAliases(config);
    }

}
