/*
 * Resolves which of four cave modes a world uses. A mode recorded in a saved signature string
 * comes first. A saved signature without one falls back to the older boolean setting. With no
 * signature, the configured mode is used. signature() builds the marker that mode() later parses.
 */
package com.britelor.auronearth;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

public final class CavePolicy {
    private CavePolicy() {}

    public static String validate(String mode) {
        if (Set.of("modern", "vanilla", "custom", "off").contains(mode)) return mode;
        throw new IllegalArgumentException("terrain.cave-mode must be modern, vanilla, custom or off");
    }

    public static String mode(FileConfiguration config, String signature) {
        if (signature != null && signature.contains("|cave-mode-v1|")) {
            // Once the marker is present, a token other than the four modes is an error rather
            // than a fallback.
            Matcher matcher = Pattern.compile("\\|cave-mode-v1\\|(modern|vanilla|custom|off)\\|").matcher(signature);
            if (!matcher.find()) throw new IllegalArgumentException("Invalid saved cave mode");
            return matcher.group(1);
        }
        // A non-boolean terrain.caves value throws instead of being read as the default.
        if (config.contains("terrain.caves") && !config.isBoolean("terrain.caves"))
            throw new IllegalArgumentException("terrain.caves must be true or false");
        boolean enabled = config.getBoolean("terrain.caves", true);
        // Saved signatures without a cave mode map to custom or off.
        if (signature != null) return enabled ? "custom" : "off";
        String configured = validate(config.getString("terrain.cave-mode", "modern"));
        // An explicitly set cave-mode wins. Otherwise caves=false gives off, and caves true or
        // absent gives modern.
        return config.isSet("terrain.cave-mode") ? configured : enabled ? configured : "off";
    }

    public static String signature(String mode) {
        return "|cave-mode-v1|" + validate(mode) + "|";
    }
}
