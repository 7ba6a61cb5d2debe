/*
 * Decides whether an edited configuration file can be applied while running, and applies it. stage
 * loads the file with the current defaults and runs validate. validate first refuses any change to
 * a key outside RELOADABLE, then checks value types and ranges, including checks delegated to
 * other settings classes. commit swaps the staged contents into the live configuration and
 * restores the old text if loading fails. Configurations are compared as sorted maps of leaf keys,
 * so reported key lists come out in alphabetical order.
 */
package com.britelor.auronearth;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public final class ReloadSettings {

    private ReloadSettings() {
    }

    /**
     * These dotted leaf paths may differ between the live and staged files, and fixed also ignores
     * config-version. Every other leaf key, including keys present only in defaults, must be equal
     * or the reload is refused.
     */
    static final Set<String> RELOADABLE = Set.of(
            "terrain.biomes.mode",
            "terrain.lakes.style",
            "terrain.biomes.separate-forest-types",
            "terrain.biomes.fantasy-variants",
            "terrain.biomes.profile",
            "multiverse.auto-import",
            "terrain.geography.scale-adaptive-500",
            "terrain.elevation.resolution",
            "terrain.heights.style",
            "terrain.heights.vertical-metres-per-block",
            "terrain.heights.ocean-metres-per-block",
            "terrain.rivers.protect-channels",
            "terrain.rivers.protection-buffer-blocks",
            "terrain.rivers.mode",
            "terrain.rivers.width-mode",
            "terrain.rivers.width-blocks",
            "terrain.rivers.strict-y63",
            "terrain.biomes.style",
            "terrain.biomes.organic-boundary-km",
            "terrain.biomes.organic-seed",
            "terrain.structures.villages.flat-only",
            "terrain.structures.villages.max-height-difference-blocks",
            "terrain.structures.enabled",
            "terrain.cave-mode",
            "terrain.oceans.style",
            "terrain.oceans.deep-threshold-blocks",
            "terrain.structures.avoid-coasts",
            "terrain.structures.land-coast-buffer-blocks",
            "terrain.structures.ocean-coast-buffer-blocks",
            "terrain.structures.ocean-min-depth-blocks");

    /**
     * getValues(true) walks all nested paths and also returns the section nodes themselves. Those
     * are skipped so only leaf paths such as terrain.sea-level are collected. A null section, such
     * as a configuration without defaults, adds nothing.
     */
    private static void keys(ConfigurationSection section, Set<String> output) {
        if (section == null) return;
        for (Map.Entry<String, Object> entry : section.getValues(true).entrySet()) {
            if (!(entry.getValue() instanceof ConfigurationSection)) output.add(entry.getKey());
        }
    }

    static Map<String, Object> fixed(FileConfiguration config) {
        Set<String> keys = new TreeSet<>();
        keys(config, keys);
        // Keys from defaults are included so a setting left at its default is still compared;
        // config.get falls back to the default when the file lacks the key.
        keys(config.getDefaults(), keys);
        Map<String, Object> output = new TreeMap<>();
        for (String key : keys) {
            if (key.equals("config-version") || RELOADABLE.contains(key)) continue;
            output.put(key, config.get(key));
        }
        return output;
    }

    /**
     * Copying the live defaults matters: without them, a key present only in defaults would read
     * as null in the candidate and be reported as a restart change. The live configuration is only
     * read here, so load or validation errors leave it as it was.
     */
    public static YamlConfiguration stage(Path path, FileConfiguration current) throws Exception {
        YamlConfiguration staged = new YamlConfiguration();
        staged.load(path.toFile());
        if (current.getDefaults() != null) staged.setDefaults(current.getDefaults());
        validate(current, staged);
        return staged;
    }

    /**
     * Restart-key changes are checked before values, so a file that both changes a fixed key and
     * holds a bad value reports only the restart message.
     */
    public static void validate(FileConfiguration current, FileConfiguration candidate) {
        List<String> changes = restartChanges(current, candidate);
        if (!changes.isEmpty()) {
            throw new IllegalArgumentException("Restart required for: "
                    + String.join(", ", changes) + ". No settings reloaded.");
        }
        validateValues(candidate);
    }

    static List<String> restartChanges(FileConfiguration current, FileConfiguration candidate) {
        Map<String, Object> before = fixed(current);
        Map<String, Object> after = fixed(candidate);
        Set<String> keys = new TreeSet<>(before.keySet());
        keys.addAll(after.keySet());
        List<String> changes = new ArrayList<>();
        // Objects.equals sees a key missing from one side as null, so adding or removing a fixed
        // key also counts. Example: sea-level 63 live and 64 staged yields "Restart required for:
        // terrain.sea-level. No settings reloaded."
        for (String key : keys) if (!Objects.equals(before.get(key), after.get(key))) changes.add(key);
        return changes;
    }

    static void validateValues(FileConfiguration c) {
        // Run only for its check: the result is discarded, and any exception propagates out of
        // validate.
        GenerationUpdates.names(c.get("world-generation.follow-current-settings"));
        for (String key : List.of("world-loading.auto-load", "terrain.geography.scale-adaptive-500",
                "terrain.caves", "terrain.ores")) {
            if (c.contains(key) && !c.isBoolean(key)) throw new IllegalArgumentException(
                    key + " must be true or false");
        }
        if (c.contains("world-loading.worlds")) {
            if (!c.isList("world-loading.worlds")) throw new IllegalArgumentException(
                    "world-loading.worlds must be a list");
            for (Object value : c.getList("world-loading.worlds")) {
                // Each entry must be a String of 1 to 40 letters, digits, underscores or hyphens;
                // any other entry type is rejected.
                if (!(value instanceof String name) || !name.matches("[A-Za-z0-9_-]{1,40}")) {
                    throw new IllegalArgumentException(
                            "Invalid world name in world-loading.worlds");
                }
            }
        }
        if (c.contains("world-loading.spawn-radius-chunks")
                && (!c.isInt("world-loading.spawn-radius-chunks")
                || c.getInt("world-loading.spawn-radius-chunks") < 0
                || c.getInt("world-loading.spawn-radius-chunks") > 2)) {
            throw new IllegalArgumentException("world-loading.spawn-radius-chunks must be 0..2");
        }
        for (String key : List.of("terrain.sea-level", "data.memory-cache-mib",
                "data.disk-cache-mib")) {
            if (c.contains(key) && !c.isInt(key) && !c.isLong(key)) {
                throw new IllegalArgumentException(key + " must be an integer");
            }
        }
        // Absent keys take defaults that already pass: sea-level 63, memory cache 64, disk cache
        // 512.
        if (c.getInt("terrain.sea-level", 63) < 0
                || c.getInt("terrain.sea-level", 63) > 100) {
            throw new IllegalArgumentException("terrain.sea-level must be 0..100");
        }
        if (c.getLong("data.memory-cache-mib", 64L) < 32L
                || c.getLong("data.memory-cache-mib", 64L) > 1_024L
                || c.getLong("data.disk-cache-mib", 512L) < 1L) {
            throw new IllegalArgumentException("Invalid data cache limits");
        }
        for (String key : List.of("terrain.detail-amplitude", "terrain.vegetation")) {
            Object value = c.get(key);
            // Any Number type passes the type check, so an integer 2 is accepted, while NaN and
            // infinities are rejected.
            if (value != null && (!(value instanceof Number number)
                    || !Double.isFinite(number.doubleValue())
                    || number.doubleValue() < 0.0D || number.doubleValue() > 3.0D)) {
                throw new IllegalArgumentException(key + " must be a number from 0 to 3");
            }
        }
        // Return values here are ignored; these calls run only for any exception they raise on the
        // candidate.
        Ecology500.validate(c);
        GlobalBiomes.validate(c);
        FreshwaterLakes.validate(c);
        ElevationTiles.mode(c);
        HeightStyle.configured(c);
        VillagePlacement.configured(c);
        RiverProtection.configured(c);
        WorldPolish.configured(c);
        RiverOptions.configured(c);
        CavePolicy.mode(c, null);
        StructurePolicy.enabled(c, null);
        String biomeStyle = c.getString("terrain.biomes.style", "current");
        if (!Set.of("current", "organic").contains(biomeStyle)) {
            throw new IllegalArgumentException("terrain.biomes.style must be current or organic");
        }
        if (c.contains("terrain.biomes.organic-boundary-km")
                && !c.isDouble("terrain.biomes.organic-boundary-km")
                && !c.isInt("terrain.biomes.organic-boundary-km")) {
            throw new IllegalArgumentException("organic-boundary-km must be a number");
        }
        // Integer values are accepted as well; an absent key defaults to 2.0, which lies inside
        // the 0..8 range.
        double boundary = c.getDouble("terrain.biomes.organic-boundary-km", 2.0D);
        if (!Double.isFinite(boundary) || boundary < 0.0D || boundary > 8.0D) {
            throw new IllegalArgumentException("organic-boundary-km must be 0..8");
        }
        if (c.contains("terrain.biomes.organic-seed")
                && !c.isInt("terrain.biomes.organic-seed")
                && !c.isLong("terrain.biomes.organic-seed")) {
            throw new IllegalArgumentException("organic-seed must be an integer");
        }
        if (c.contains("terrain.rivers.strict-y63")
                && !c.isBoolean("terrain.rivers.strict-y63")) {
            throw new IllegalArgumentException("strict-y63 must be true or false");
        }
        // Cross-checks the river mode against the sea level, with an absent sea-level counting as
        // 63.
        if (RiverOptions.configured(c).mode().equals("strict63")
                && c.getInt("terrain.sea-level", 63) != 63) {
            throw new IllegalArgumentException("strict63 requires sea-level 63");
        }
    }

    public static void commit(FileConfiguration target, YamlConfiguration staged) throws Exception {
        // The live text is saved first so it can be reloaded if the staged text fails to load. The
        // caught exception is rethrown after restoring, so the caller still sees the failure.
        String original = target.saveToString();
        String replacement = staged.saveToString();
        try {
            target.loadFromString(replacement);
        } catch (Exception exception) {
            target.loadFromString(original);
            throw exception;
        }
    }
}
