/*
 * Decides whether structures are generated: a saved world signature decides when present,
 * otherwise terrain.structures.enabled does, defaulting to true; signature builds the marker that
 * enabled parses.
 */
package com.britelor.auronearth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

/** Reads the structure setting from a saved world signature or, without one, from the configuration. */
public final class StructurePolicy {
    private StructurePolicy() {
    }

    public static boolean enabled(FileConfiguration configuration, String savedSignature) {
        if (savedSignature != null) {
            // A saved signature without the marker means structures off, whatever the
            // configuration says.
            if (!savedSignature.contains("|structures-v1|")) return false;
            Matcher matcher = Pattern.compile("\\|structures-v1\\|(true|false)\\|")
                    .matcher(savedSignature);
            if (!matcher.find())
                throw new IllegalArgumentException("Invalid saved structure settings");
            return Boolean.parseBoolean(matcher.group(1));
        }
        // A value that is present but not a boolean is rejected rather than read as false.
        if (configuration.contains("terrain.structures.enabled")
                && !configuration.isBoolean("terrain.structures.enabled"))
            throw new IllegalArgumentException("terrain.structures.enabled must be true or false");
        return configuration.getBoolean("terrain.structures.enabled", true);
    }

    public static String signature(boolean enabled) {
        return "|structures-v1|" + enabled + "|";
    }
}
