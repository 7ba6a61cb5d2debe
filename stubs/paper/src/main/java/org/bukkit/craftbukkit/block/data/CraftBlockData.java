// Part of the stand-in for Paper 26.2 (not Paper): block data of a material; two-block-tall plants carry their half.
package org.bukkit.craftbukkit.block.data;

import java.util.Locale;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;

public class CraftBlockData implements BlockData {
    private final Material material;

    protected CraftBlockData(Material material) { this.material = material; }

    public static CraftBlockData newData(Material material) {
        return material.isBisected() ? new TwoHigh(material) : new CraftBlockData(material);
    }

    @Override public Material getMaterial() { return material; }
    /**
     * Gives the material key alone (TwoHigh adds its half), unlike Paper, whose getAsString lists
     * every property of the block state, such as facing or waterlogged.
     */
    @Override public String getAsString() { return material.getKey().toString(); }

    @Override public CraftBlockData clone() {
        try { return (CraftBlockData) super.clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }

    @Override public boolean equals(Object o) { return o instanceof CraftBlockData d && d.getAsString().equals(getAsString()); }
    @Override public int hashCode() { return getAsString().hashCode(); }
    @Override public String toString() { return "CraftBlockData{" + getAsString() + "}"; }

    /** A two-block-tall plant's block data (half=upper|lower). */
    public static final class TwoHigh extends CraftBlockData implements Bisected {
        private Bisected.Half half = Bisected.Half.BOTTOM;

        TwoHigh(Material material) { super(material); }

        @Override public Bisected.Half getHalf() { return half; }
        @Override public void setHalf(Bisected.Half half) { this.half = Objects.requireNonNull(half); }
        @Override public String getAsString() {
            return super.getAsString() + "[half=" + (half == Bisected.Half.TOP ? "upper" : "lower") + "]";
        }
        @Override public TwoHigh clone() { return (TwoHigh) super.clone(); }
    }
}
