/*
 * Validates and serialises the river mode and width settings. configured reads them from the
 * plugin config, signature writes them into a saved-world string, and pinned reads them back. Both
 * configured and pinned results pass through the same validating constructor.
 */
package com.britelor.auronearth;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;

/** River placement mode and width settings.

 `scaled` is the default for both mode and width mode. A custom width is only accepted with
 width mode `custom`. A world save pins this choice through its signature.
 */
public record RiverOptions(String mode, String widthMode, int width) {
    private static final Set<String> MODES = Set.of(
            "scaled", "local", "calm", "reach-median", "system-mode", "sea-connected", "strict63");
    /**
     * Mode must be one of the seven names. A scaled width mode demands width 0, while a custom
     * width is checked by Terrain.validateRiverWidth.
     */
    public RiverOptions {
        if (!MODES.contains(mode)) throw new IllegalArgumentException(
                "terrain.rivers.mode must be scaled, local, calm, reach-median, system-mode, sea-connected or strict63");
        if (!Set.of("scaled", "custom").contains(widthMode)) throw new IllegalArgumentException(
                "terrain.rivers.width-mode must be scaled or custom");
        if (widthMode.equals("custom")) Terrain.validateRiverWidth(width);
        else if (width != 0) throw new IllegalArgumentException(
                "Scaled river width must have no custom width");
    }
    public static RiverOptions configured(FileConfiguration config) {
        String mode = config.getString("terrain.rivers.mode", "scaled");
        String widthMode = config.getString("terrain.rivers.width-mode", "scaled");
        int width = 0;
        if (widthMode.equals("custom")) {
            // A present non-integer value is rejected; an absent key falls back to 9 blocks.
            if (config.contains("terrain.rivers.width-blocks")
                    && !config.isInt("terrain.rivers.width-blocks"))
                throw new IllegalArgumentException("terrain.rivers.width-blocks must be an integer");
            width = config.getInt("terrain.rivers.width-blocks", 9);
        }
        return new RiverOptions(mode, widthMode, width);
    }
    public String signature() { return "|river-options-v1|" + mode + "|" + widthMode + "|" + width + "|"; }
    public static RiverOptions pinned(String signature) {
        // find() accepts the signature anywhere inside a longer string. The width group is digits
        // only, so a negative width never matches, and a digit run too large for an int makes
        // parseInt throw NumberFormatException.
        Matcher match = Pattern.compile("\\|river-options-v1\\|([^|]+)\\|([^|]+)\\|([0-9]+)\\|")
                .matcher(signature); if (!match.find()) throw new IllegalArgumentException("Invalid saved river options");
        return new RiverOptions(match.group(1), match.group(2), Integer.parseInt(match.group(3)));
    }
}
