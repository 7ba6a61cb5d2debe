// Part of the stand-in for Paper 26.2 (not Paper): a structure started in a chunk (its id and bounding box).
package net.minecraft.world.level.levelgen.structure;

public record StructureStart(String structure, int chunkX, int chunkZ, BoundingBox boundingBox) {
}
