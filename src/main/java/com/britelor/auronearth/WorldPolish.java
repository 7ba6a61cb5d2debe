/*
 * Holds the ocean style, depth and coast-buffer settings for terrain, read from plugin config or
 * restored from a saved signature string. `configured` type-checks each key and supplies defaults,
 * `signature` writes all six values in a fixed order, and `pinned` parses that same order back.
 * The compact constructor enforces the allowed style names and numeric ranges for every route.
 */
package com.britelor.auronearth;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

public record WorldPolish(String oceans, int deepThreshold, boolean avoidCoasts,
        int landBuffer, int oceanBuffer, int oceanMinDepth) {
    public WorldPolish {
        // A missing style key defaults to "regional"; any other text is refused.
        if (!Set.of("regional", "legacy").contains(oceans)) {
            throw new IllegalArgumentException(
                    "terrain.oceans.style must be regional or legacy");
        }
        if (deepThreshold < 8 || deepThreshold > 96 || landBuffer < 0 ||
                landBuffer > 256 || oceanBuffer < 0 || oceanBuffer > 256 ||
                oceanMinDepth < 0 || oceanMinDepth > 96) {
            throw new IllegalArgumentException(
                    "Ocean depth/buffer settings are outside supported ranges");
        }
    }

    /**
     * Present-but-not-integer values throw, while absent keys return the fallback, for example 30
     * for deep-threshold-blocks.
     */
    private static int number(FileConfiguration config, String path, int fallback) {
        if (config.contains(path) && !config.isInt(path)) {
            throw new IllegalArgumentException(path + " must be an integer");
        }
        return config.getInt(path, fallback);
    }

    public static WorldPolish configured(FileConfiguration config) {
        String coastPath = "terrain.structures.avoid-coasts";
        if (config.contains(coastPath) && !config.isBoolean(coastPath)) {
            throw new IllegalArgumentException(coastPath + " must be true or false");
        }
        return new WorldPolish(
                config.getString("terrain.oceans.style", "regional"),
                number(config, "terrain.oceans.deep-threshold-blocks", 30),
                config.getBoolean(coastPath, true),
                number(config, "terrain.structures.land-coast-buffer-blocks", 48),
                number(config, "terrain.structures.ocean-coast-buffer-blocks", 64),
                number(config, "terrain.structures.ocean-min-depth-blocks", 12));
    }

    public String signature() {
        return "|world-polish-v1|" + oceans + "|" + deepThreshold + "|" + avoidCoasts +
                "|" + landBuffer + "|" + oceanBuffer + "|" + oceanMinDepth + "|";
    }

    /**
     * Field order in the pattern must match `signature` exactly. Values that parse but fall out of
     * range, such as a depth of 200, are still rejected by the constructor.
     */
    public static WorldPolish pinned(String value) {
        Matcher matcher = Pattern.compile(
                "\\|world-polish-v1\\|(regional|legacy)\\|([0-9]+)\\|(true|false)\\|([0-9]+)\\|([0-9]+)\\|([0-9]+)\\|")
                .matcher(value);
        if (!matcher.find()) {
            throw new IllegalArgumentException("Invalid saved ocean/coast settings");
        }
        return new WorldPolish(matcher.group(1), Integer.parseInt(matcher.group(2)),
                Boolean.parseBoolean(matcher.group(3)), Integer.parseInt(matcher.group(4)),
                Integer.parseInt(matcher.group(5)), Integer.parseInt(matcher.group(6)));
    }
}
