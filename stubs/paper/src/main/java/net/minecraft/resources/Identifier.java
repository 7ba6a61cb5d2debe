// Part of the stand-in for Paper 26.2 (not Paper): a namespaced id such as minecraft:plains.
package net.minecraft.resources;

public record Identifier(String namespace, String path) implements Comparable<Identifier> {
    public static Identifier withDefaultNamespace(String path) { return new Identifier("minecraft", path); }

    public static Identifier parse(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? withDefaultNamespace(id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
    }

    @Override public String toString() { return namespace + ":" + path; }
    @Override public int compareTo(Identifier other) { return toString().compareTo(other.toString()); }
}
