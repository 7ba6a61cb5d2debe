/*
 * Records which blocks of one generated column are air, water or lava in a byte array indexed by
 * height, and can write those materials back later. snapshot and universal share the same top-down
 * scan; they differ in how high they record, and universal first passes each block through
 * CaveHydrology. restore expects a mask built for the same height range, since index i stands for
 * y = min + i.
 */
package com.britelor.auronearth;

import org.bukkit.Material;
import org.bukkit.generator.ChunkGenerator;

public final class VanillaCaveColumn {
    private VanillaCaveColumn() {}

    static boolean air(Material material) {
        return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;
    }

    /**
     * Per-height cave codes of one column: 1=air, 2=water, 3=lava, 0=other.  The deepest three
     * blocks and the blocks near the surface are left at 0.  occupiedTop is the highest occupied
     * block found in the column.
     */
    public record Snapshot(byte[] mask, int occupiedTop) {}

    public static byte[] capture(ChunkGenerator.ChunkData data, int x, int z, int limit) { return snapshot(data,x,z,limit).mask(); }

    public static Snapshot snapshot(ChunkGenerator.ChunkData data, int x, int z, int limit) {
        // Scanning from the top, top is the first non-air block, so water counts as occupied;
        // solid is the first block that is not air, water or lava, and it stays at min when the
        // column holds nothing else.
        int min = data.getMinHeight(), max = data.getMaxHeight(), solid = min, top = min - 1;
        for (int y = max - 1; y >= min; y--) {
            Material material = data.getType(x, y, z);
            if (top < min && !air(material)) top = y;
            if (air(material) || material == Material.WATER || material == Material.LAVA) continue;
            solid = y;
            break;
        }
        // Recording stops ten blocks below both the limit and the first solid block. Example: min
        // -64, limit 63 and solid 70 give min(53, 60) = 53, so y -61 to 53 are recorded; a column
        // with no solid block records nothing.
        int protectedLimit = Math.min(limit - 5 * 2, solid - 10);
        byte[] result = new byte[max - min];
        for (int y = min + 3; y <= protectedLimit; y++) {
            Material material = data.getType(x, y, z);
            result[y - min] = (byte) (air(material) ? 1 : material == Material.WATER ? 2 : material == Material.LAVA ? 3 : 0);
        }
        return new Snapshot(result, top);
    }


    public static Snapshot universal(ChunkGenerator.ChunkData data, int x, int z, int limit, int water, int sea, boolean submerged) {
        int min = data.getMinHeight(), max = data.getMaxHeight(), solid = min, top = min - 1;
        for (int y = max - 1; y >= min; y--) {
            Material material = data.getType(x, y, z);
            if (top < min && !air(material)) top = y;
            if (air(material) || material == Material.WATER || material == Material.LAVA) continue;
            solid = y; break;
        }
        byte[] result = new byte[max - min];
        // Here recording reaches one block above the limit, while staying below the first solid
        // block.
        int protectedLimit = Math.min(limit + 1, solid - 1);
        for (int y = min + 3; y <= protectedLimit; y++) {
            Material material = CaveHydrology.material(data.getType(x,y,z), y, limit, water, sea, submerged);
            result[y - min] = (byte) (air(material) ? 1 : material == Material.WATER ? 2 : material == Material.LAVA ? 3 : 0);
        }
        return new Snapshot(result, top);
    }

    public static void restore(ChunkGenerator.ChunkData data, int x, int z, byte[] mask) {
        int min = data.getMinHeight();
        for (int i = 0; i < mask.length;) {
            byte code = mask[i]; int start = i;
            while (i < mask.length && mask[i] == code) i++;
            Material material = switch (code) {
                case 1 -> Material.AIR; case 2 -> Material.WATER; case 3 -> Material.LAVA; default -> null;
            };
            if (material != null) data.setRegion(x, min + start, z, x + 1, min + i, z + 1, material);
        }
    }
}
