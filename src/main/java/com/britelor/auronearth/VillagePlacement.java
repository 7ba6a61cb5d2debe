/*
 * Decides whether a village may be placed in a bounding box by sampling terrain columns under it,
 * and carries its two settings between the plugin config and a saved signature string.
 * `configured` reads and type-checks the config keys, `signature` and `pinned` turn the settings
 * into text and back, and the compact constructor checks the range on every path. `allows` passes
 * any structure through unless `flatOnly` is set and the key starts with `village_`.
 */
package com.britelor.auronearth;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.util.BoundingBox;

public record VillagePlacement(boolean flatOnly, int maxDifference) {
    public VillagePlacement {
        // Runs for `configured`, `pinned` and direct construction alike, so a saved signature
        // carrying 17 or more fails here too.
        if (maxDifference < 0 || maxDifference > 16)
            throw new IllegalArgumentException(
                    "Village max-height-difference-blocks must be 0.." + 16);
    }

    public static VillagePlacement configured(FileConfiguration config) {
        String flat = "terrain.structures.villages.flat-only";
        String max = "terrain.structures.villages.max-height-difference-blocks";
        // A key that is present with the wrong type is rejected; an absent key falls back to false
        // and 2.
        if (config.contains(flat) && !config.isBoolean(flat))
            throw new IllegalArgumentException(flat + " must be true or false");
        if (config.contains(max) && !config.isInt(max))
            throw new IllegalArgumentException(max + " must be an integer");
        return new VillagePlacement(config.getBoolean(flat, false), config.getInt(max, 2));
    }

    public String signature() {
        return "|village-placement-v1|" + flatOnly + "|" + maxDifference + "|";
    }

    /**
     * Uses find rather than matches, so the signature may sit inside a longer string. A digit run
     * too large for an int throws NumberFormatException, which is itself an
     * IllegalArgumentException.
     */
    public static VillagePlacement pinned(String signature) {
        Matcher matcher = Pattern.compile(
                "\\|village-placement-v1\\|(true|false)\\|([0-9]+)\\|").matcher(signature);
        if (!matcher.find())
            throw new IllegalArgumentException("Invalid saved village placement settings");
        return new VillagePlacement(Boolean.parseBoolean(matcher.group(1)),
                Integer.parseInt(matcher.group(2)));
    }

    public boolean allows(Terrain terrain, String structureKey, BoundingBox box) {
        if (!flatOnly || !structureKey.startsWith("village_")) return true;
        int minX = (int) Math.floor(box.getMinX());
        int maxX = (int) Math.ceil(box.getMaxX());
        int minZ = (int) Math.floor(box.getMinZ());
        int maxZ = (int) Math.ceil(box.getMaxZ());
        // Bounds are widened outward and counted inclusively. For minX 0.5 and maxX 3.2 that gives
        // 0..4, so 5 columns. Boxes over 1,048,576 columns are refused rather than scanned.
        long projectedColumns = (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        if (projectedColumns < 1 || projectedColumns > 1048576L) return false;
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        // Corners and centre first, so most rejections happen before the full scan.
        for (int[] point : new int[][]{{minX, minZ}, {maxX, minZ}, {minX, maxZ}, {maxX, maxZ},
                {minX + ((maxX - minX) / 2), minZ + ((maxZ - minZ) / 2)}}) {
            Terrain.Column column = terrain.sample(point[0], point[1]);
            if (!dry(column)) return false;
            minimum = Math.min(minimum, column.ground());
            maximum = Math.max(maximum, column.ground());
            if (maximum - minimum > maxDifference) return false;
        }
        // Rescans the five probe points as well. Min and max run across both loops, so the spread
        // compares every sampled column.
        for (int z = minZ; z <= maxZ; z++) for (int x = minX; x <= maxX; x++) {
            Terrain.Column column = terrain.sample(x, z);
            if (!dry(column)) return false;
            minimum = Math.min(minimum, column.ground());
            maximum = Math.max(maximum, column.ground());
            if (maximum - minimum > maxDifference) return false;
        }
        return true;
    }

    // Land-cover kinds 0, 2 and 3 never count as dry ground.
    private static boolean dry(Terrain.Column column) {
        return column.covered() && column.kind() != 0
                && column.kind() != 2 && column.kind() != 3
                && column.water() < column.ground();
    }
}
